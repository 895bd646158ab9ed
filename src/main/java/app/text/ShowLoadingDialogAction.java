/*
 * Shows the hint dialog of a BleConnectingUtils when it exists and is not already on screen. The
 * parameter check names it the receiver of a runOnUiThread block.
 */
package app.text;

import android.app.Dialog;
import android.content.Context;

import com.lorrotor.homgar.utils.BleConnectingUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ShowLoadingDialogAction extends Lambda<Unit> implements Function1<Context, Unit> {
    public final BleConnectingUtils connectingUtils;

    public ShowLoadingDialogAction(BleConnectingUtils bleConnectingUtils) {
        super(1);
        this.connectingUtils = bleConnectingUtils;
    }

    @Override
    public final Unit invoke(Context it) {
        // The context is checked for null but not otherwise used.
        Intrinsics.checkNotNullParameter(it, "$this$runOnUiThread");
        Dialog dialog1 = connectingUtils.hintDialog;
        if (dialog1 != null && !dialog1.isShowing()) {
            // The field is read again before show, so a dialog set to null in between is not
            // shown.
            Dialog dialog2 = connectingUtils.hintDialog;
            if (dialog2 != null) {
                dialog2.show();
            }
        }
        return Unit.INSTANCE;
    }
}
