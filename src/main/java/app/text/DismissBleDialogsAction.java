/*
 * A one-argument Kotlin function that closes both the connecting dialog and the hint dialog held
 * by a BleConnectingUtils instance. Each dialog is closed only when it is non-null and showing.
 * The Context argument is only checked for null.
 */
package app.text;

import android.app.Dialog;
import android.content.Context;

import com.lorrotor.homgar.utils.BleConnectingUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DismissBleDialogsAction extends Lambda<Unit> implements Function1<Context, Unit> {
    public final BleConnectingUtils utils;

    public DismissBleDialogsAction(BleConnectingUtils bleConnectingUtils) {
        super(1);
        this.utils = bleConnectingUtils;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(Context context) {
        dismissDialogs(context);
        return Unit.INSTANCE;
    }

    private void dismissDialogs(Context runOnUiThread) {
        Intrinsics.checkNotNullParameter(runOnUiThread, "$this$runOnUiThread");
        Dialog connectingDialog = this.utils.connectingDialog;
        if (connectingDialog != null && connectingDialog.isShowing()) {
            Dialog shownConnectingDialog = this.utils.connectingDialog;
            if (shownConnectingDialog != null) {
                shownConnectingDialog.dismiss();
            }
        }
        // This check runs independently of the one above, so a missing or hidden connecting dialog
        // does not stop the hint dialog from closing.
        Dialog hintDialog = this.utils.hintDialog;
        if (hintDialog != null && hintDialog.isShowing()) {
            Dialog shownHintDialog = this.utils.hintDialog;
            if (shownHintDialog != null) {
                shownHintDialog.dismiss();
            }
        }
    }
}
