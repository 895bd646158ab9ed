/*
 * RxJava error consumer for BleDeviceConnector, with two modes chosen by type. Type 0 hides the
 * activity's loading indicator and tells the user about the failure. Any other type only logs
 * under the connector's tag and shows nothing.
 */
package app.text;

import text.StringKey;

import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;

import com.lorrotor.homgar.api.http.exception.ApiException;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class ErrorToastConsumer implements Consumer {
    public final int type;
    public final BleDeviceConnector this$0;

    public ErrorToastConsumer(BleDeviceConnector bleDeviceConnector, int type) {
        this.type = type;
        this.this$0 = bleDeviceConnector;
    }

    @Override
    public final void accept(Object obj) {
        switch (type) {
            case 0: {
                BleDeviceConnector this$0 = this.this$0;
                Throwable e = (Throwable) obj;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // Loading is hidden before the message is shown, whatever kind of error arrived.
                this$0.activity.hideLoading();
                if (e instanceof ApiException) {
                    // An ApiException's display message goes straight to a short toast. Other
                    // throwables are logged, and the localized unknown-error text is dispatched.
                    ToastUtil.showShortToast(((ApiException) e).getDisplayMessage());
                } else {
                    MiscUtils.logThrowable(e, Logger.instance, this$0.logTag);
                    UtilityHelper.dispatchResult(TextManager.Companion, StringKey.UNKNOWN_ERROR);
                }
                return;
            }
            default: {
                BleDeviceConnector this$0 = this.this$0;
                Throwable e = (Throwable) obj;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                if (e instanceof ApiException) {
                    // ApiExceptions go to their dedicated logger; any other throwable uses the
                    // generic one.
                    EventMsgFactory.logApiException((ApiException) e, Logger.instance, this$0.logTag);
                } else {
                    MiscUtils.logThrowable(e, Logger.instance, this$0.logTag);
                }
                return;
            }
        }
    }
}
