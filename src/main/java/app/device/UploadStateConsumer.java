/*
 * Logs the result of a device-state upload on BleService, with type choosing the side: type 0 logs
 * success, and any other type treats the value as a Throwable and logs it under the service's tag,
 * ApiException through EventMsgFactory. It only logs and posts no events.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.service.BleService;

import app.text.Logger;

import app.dispatch2.EventMsgFactory;

import app.dialog.MiscUtils;

import io.reactivex.functions.Consumer;

public final class UploadStateConsumer implements Consumer {
    // 0 handles the upload result, any other value its error
    public final int type;
    public final BleService this$0;

    @Override
    public final void accept(Object value) {
        switch (type) {
            case 0:
                Logger.logError(this.this$0.getLogTag(), "uploadDeviceState suc");
                return;
            default:
                // A non-zero type given a value that is not a Throwable fails here with
                // ClassCastException.
                Throwable e = (Throwable) value;
                if (e instanceof ApiException) {
                    EventMsgFactory.logApiException((ApiException) e, Logger.instance, this.this$0.getLogTag());
                } else {
                    MiscUtils.logThrowable(e, Logger.instance, this.this$0.getLogTag());
                }
                return;
        }
    }

    public UploadStateConsumer(BleService bleService, int i) {
        this.type = i;
        this.this$0 = bleService;
    }
}
