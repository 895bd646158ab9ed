package listener;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Stateless dialog callback that dismisses whichever HintDialog it receives, so the one shared
 * INSTANCE can serve every dialog.
 */
public final class DismissHintDialogAction extends Lambda implements Function1 {
    public static final DismissHintDialogAction INSTANCE = new DismissHintDialogAction();

    public DismissHintDialogAction() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        // An argument that is not a HintDialog fails this cast with ClassCastException.
        HintDialog hintDialog = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(hintDialog, "dialog");
        hintDialog.dismiss();
        return Unit.INSTANCE;
    }
}
