/*
 * Closes the fragment's stop dialog when a hint dialog reports back; the hint dialog argument is
 * only checked for null. The stop dialog is dismissed, then cancelled, then the field is cleared.
 */
package app.adddevice;

import android.app.Dialog;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DialogDismissAction extends Lambda implements Function1 {
    public final AddMainDeviceFragment fragment;

    public DialogDismissAction(AddMainDeviceFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object p1) {
        Intrinsics.checkNotNullParameter((HintDialog) p1, "it");
        Dialog dialog = fragment.stopDialog;
        // Each call is guarded because the field may already be null.
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog dialog2 = fragment.stopDialog;
        if (dialog2 != null) {
            dialog2.cancel();
        }
        // Clearing the reference makes repeat calls do nothing.
        fragment.stopDialog = null;
        return Unit.INSTANCE;
    }
}
