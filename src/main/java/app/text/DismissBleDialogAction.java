/*
 * A one-argument Kotlin function that closes the connecting dialog held by a BleConnectingUtils
 * instance, but only if that dialog exists and is showing. The Context argument is checked for
 * null and not used otherwise.
 */
package app.text;

import android.app.Dialog;
import android.content.Context;

import com.lorrotor.homgar.utils.BleConnectingUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DismissBleDialogAction extends Lambda<Unit> implements Function1<Context, Unit> {
    public final BleConnectingUtils utils;

    public DismissBleDialogAction(BleConnectingUtils bleConnectingUtils) {
        super(1);
        this.utils = bleConnectingUtils;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(Context context) {
        dismissConnectingDialog(context);
        return Unit.INSTANCE;
    }

    private void dismissConnectingDialog(Context runOnUiThread) {
        Intrinsics.checkNotNullParameter(runOnUiThread, "$this$runOnUiThread");
        Dialog connectingDialog = this.utils.connectingDialog;
        // The field is read again and null-checked a second time before dismissing, so nothing is
        // dismissed if it was cleared between the two reads.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            Dialog shownConnectingDialog = this.utils.connectingDialog;
            if (shownConnectingDialog != null) {
                shownConnectingDialog.dismiss();
            }
        }
    }
}
