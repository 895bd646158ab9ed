/*
 * Runnable that finishes an OperateModule operation. It dismisses the loading indicator, shows a
 * short toast on failure, and reports the outcome to a React Native callback. All four values are
 * fixed at construction, so run uses the outcome captured when the task was built.
 */
package app.operate;

import com.lorrotor.homgar.rn.modules.OperateModule;
import com.facebook.react.bridge.Callback;

import text.StringKey;
import app.text.TextManager;
import app.text.ToastUtil;

import kotlin.jvm.internal.Intrinsics;

public final class DismissLoadingCallbackTask implements Runnable {
    public final Callback callback;
    public final String errorMessage;
    public final OperateModule operateModule;
    public final boolean success;

    public DismissLoadingCallbackTask(OperateModule operateModule2, boolean z, String str, Callback callback2) {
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
        // These checks throw NullPointerException before dismissLoading runs if the module or
        // callback is null. errorMessage is allowed to be null.
        Intrinsics.checkNotNullParameter(operateModule2, "this$0");
        Intrinsics.checkNotNullParameter(callback2, "$callback");
        operateModule2.dismissLoading();
        if (!z) {
            // A failure without a message falls back to the localized UNKNOWN_ERROR text.
            if (str == null) {
                TextManager.TextLookup textLookup = TextManager.lookup;
                StringKey stringKey = StringKey.UNKNOWN_ERROR;
                textLookup.getClass();
                str = TextManager.TextLookup.getText(stringKey);
            }
            ToastUtil.showShortToast(str);
        }
        // The callback is invoked for both success and failure, after any toast, with the flag
        // boxed as a Boolean.
        callback2.invoke(Boolean.valueOf(z));
    }
}
