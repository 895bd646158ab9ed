/*
 * Builds and shows the BLE connect-failed dialog as the function ConnectFailedAction passes to
 * runOnUiThread. It dismisses the connecting dialog held by bleUtils, creates the failure
 * HintDialog once and caches it in bleUtils.hintDialog, marks the connection canceled, shows the
 * dialog when shouldShowDialog allows, and then calls onShown.
 */
package app.text;

import text.StringKey;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.lorrotor.homgar.utils.BleConnectingUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;
import kotlin.text.StringsKt;

public final class ConnectFailedHandler extends Lambda implements Function1 {

    // Dependencies and callbacks required while presenting the connect-failed dialog.
    @NotNull
    public final BleConnectingUtils bleUtils;

    @NotNull
    public final Function0<Boolean> shouldShowDialog;

    @NotNull
    public final Function0<Unit> onShown;

    @NotNull
    public final Function0<Unit> onHelpClick;

    @NotNull
    public final Function0<Unit> onRetry;

    @Override
    @NotNull
    public final Object invoke(@NotNull Object receiver) {
        // The receiver is the Context supplied by runOnUiThread; it is only checked for null here.
        Intrinsics.checkNotNullParameter((Context) receiver, "$this$runOnUiThread");

        // Close the connecting dialog before showing the failure dialog.
        Dialog connectingDialog = this.bleUtils.connectingDialog;
        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }

        // The dialog is built once and cached on bleUtils, so later failures reuse it with the
        // text and listeners from the first build.
        if (this.bleUtils.hintDialog == null) {
            String failedText = TextManager.Companion.getText(StringKey.BLUETOOTH_CONNECT_FAILED_V2);
            String resetDeviceHint = TextManager.Companion.getText(StringKey.RESET_BLE_DEVICE_HINT);
            // The position of the first '[' is taken as where the placeholder starts, and the
            // clickable span begins there. Example: "Failed. [reset_device]" gives index 8, and a
            // hint of length 5 is spanned over 8 to 13.
            int resetDeviceIndex = StringsKt.indexOf(failedText, '[', 0, false);
            if (resetDeviceIndex != -1) {
                failedText = StringsKt.replace(failedText, "[reset_device]", resetDeviceHint, false);
            }

            SpannableStringBuilder dialogHint = new SpannableStringBuilder(failedText);
            // Make the inserted reset hint clickable.
            if (this.bleUtils.isConnecting && resetDeviceIndex != -1) {
                // The hint is made clickable only while bleUtils.isConnecting is true, and only if
                // a placeholder position was found.
                dialogHint.setSpan(new ActionClickableSpan(this.onHelpClick), resetDeviceIndex, resetDeviceHint.length() + resetDeviceIndex, 0);
            }

            BleConnectingUtils utils = this.bleUtils;
            HintDialog.DialogBuilder builder = new HintDialog.DialogBuilder(utils.context);
            // Not cancelable, so the dialog closes only through its retry button.
            builder.dialog.setCancelable(false);
            builder.setTitle(TextManager.Companion.getText(StringKey.CONNECTION_FAILED));
            builder.dialog.hintView.setText(dialogHint);
            String retryText = TextManager.Companion.getText(StringKey.BUTTON_RETRY);
            builder.setSingleButtonListener(retryText, new HintDialogClickAction(this.onRetry));
            utils.hintDialog = builder.fitHintGravity(false);
        }

        // canceled is set on every call, whether or not the dialog is then shown.
        this.bleUtils.canceled = true;
        if (this.shouldShowDialog.invoke().booleanValue()) {
            Dialog hintDialog = this.bleUtils.hintDialog;
            if (hintDialog != null) {
                hintDialog.show();
            }
        }

        // onShown runs even when shouldShowDialog returned false and nothing was displayed.
        this.onShown.invoke();
        return Unit.INSTANCE;
    }

    public ConnectFailedHandler(BleConnectingUtils bleUtils, Function0<Boolean> shouldShowDialog, Function0<Unit> onShown, Function0<Unit> onHelpClick, Function0<Unit> onRetry) {
        // Arity 1 matches the single Context receiver.
        super(1);
        this.bleUtils = bleUtils;
        this.shouldShowDialog = shouldShowDialog;
        this.onShown = onShown;
        this.onHelpClick = onHelpClick;
        this.onRetry = onRetry;
    }
}
