/*
 * Runnable that closes an OperateModule's loading state. On failure it toasts the given error or a
 * localized unknown-error text, and then it always passes the success flag to a React Native
 * callback. Its inputs are captured once in final fields.
 */
package app.operate;

import com.lorrotor.homgar.rn.modules.OperateModule;
import com.facebook.react.bridge.Callback;

import text.StringKey;
import app.text.TextManager;
import app.text.ToastUtil;

import kotlin.jvm.internal.Intrinsics;

public final class DismissLoadingTask implements Runnable {
    public final Callback callback;
    public final String errorMessage;
    public final OperateModule operateModule;
    public final boolean success;

    public DismissLoadingTask(OperateModule operateModule2, boolean z, String str, Callback callback2) {
        this.operateModule = operateModule2;
        this.success = z;
        this.errorMessage = str;
        this.callback = callback2;
    }

    @Override
    public final void run() {
        OperateModule operateModule2 = this.operateModule;
        boolean z = this.success;
        String str = this.errorMessage;
        Callback callback2 = this.callback;
        // A null module or callback throws here, before the loading indicator is touched.
        Intrinsics.checkNotNullParameter(operateModule2, "this$0");
        Intrinsics.checkNotNullParameter(callback2, "$callback");
        operateModule2.dismissLoading();
        if (!z) {
            // Success skips the toast entirely, so a message passed with success=true is never
            // shown.
            if (str == null) {
                TextManager.TextLookup textLookup = TextManager.lookup;
                StringKey stringKey = StringKey.UNKNOWN_ERROR;
                textLookup.getClass();
                str = TextManager.TextLookup.getText(stringKey);
            }
            ToastUtil.showShortToast(str);
        }
        // Reached on both paths; the boolean is boxed before being handed to the bridge callback.
        callback2.invoke(Boolean.valueOf(z));
    }
}
