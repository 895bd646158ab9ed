package listener;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * This callback only dismisses the dialog it is given and keeps no state, so one shared instance
 * serves every caller.
 */
public final class DismissHintDialogAction extends j_2 implements l_2 {
    public static final DismissHintDialogAction INSTANCE = new DismissHintDialogAction();

    public DismissHintDialogAction() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        HintDialog hintDialog = (HintDialog) obj;
        i_2.f(hintDialog, "dialog");
        hintDialog.dismiss();
        return m_2.a;
    }
}
