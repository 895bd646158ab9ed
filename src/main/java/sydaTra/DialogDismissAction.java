package sydaTra;

import android.app.Dialog;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

/**
 * Calls both dismiss and cancel on the stop dialog, then clears the field, so a repeated call does
 * nothing.
 */
public final class DialogDismissAction extends qi.j_2 implements pi.l_2 {
    public final AddMainDeviceFragment fragment;

    public DialogDismissAction(AddMainDeviceFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object p1) {
        qi.i_2.f((HintDialog) p1, "it");
        Dialog dialog = fragment.stopDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog dialog2 = fragment.stopDialog;
        if (dialog2 != null) {
            dialog2.cancel();
        }
        fragment.stopDialog = null;
        return fi.m_2.a;
    }
}
