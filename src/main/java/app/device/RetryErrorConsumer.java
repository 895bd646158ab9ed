/*
 * Error handler for a sub-device command sent by SubDeviceCommandPresenter. It logs the failure
 * and, when the presenter's retry counter reaches its threshold, resends the same command with the
 * arguments captured when the consumer was built.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.bean.SubDevice;

import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class RetryErrorConsumer implements Consumer {

    public final SubDeviceCommandPresenter owner;
    public final String hid;
    public final String iotId;
    public final String param;
    public final String style;
    public final SubDevice device;

    public RetryErrorConsumer(SubDeviceCommandPresenter subDeviceCommandPresenter, String str, String str2, String str3, String str4, SubDevice subDevice) {
        this.owner = subDeviceCommandPresenter;
        this.hid = str;
        this.iotId = str2;
        this.param = str3;
        this.style = str4;
        this.device = subDevice;
    }

    @Override
    public final void accept(Object obj) {
        SubDeviceCommandPresenter subDeviceCommandPresenter = owner;
        String str = hid;
        String str2 = iotId;
        String str3 = param;
        String str4 = style;
        SubDevice subDevice = device;
        Throwable th = (Throwable) obj;
        Intrinsics.checkNotNullParameter(subDeviceCommandPresenter, "this$0");
        Intrinsics.checkNotNullParameter(str, "$HID");
        Intrinsics.checkNotNullParameter(str2, "$iotId");
        Intrinsics.checkNotNullParameter(str3, "$param");
        Intrinsics.checkNotNullParameter(str4, "$style");
        Intrinsics.checkNotNullParameter(subDevice, "$device");
        // API errors go through the dedicated API-error logger and other throwables through the
        // general one, both under the presenter's tag.
        if (th instanceof ApiException) {
            EventMsgFactory.logApiError((ApiException) th, Logger.instance, subDeviceCommandPresenter.tag);
        } else {
            MiscUtils.logThrowable(th, Logger.instance, subDeviceCommandPresenter.tag);
        }
        // The counter lives on the presenter and is shared by every command it sends. Nothing here
        // resets it, so only the failure that brings it to 3 resends.
        subDeviceCommandPresenter.retryCount++;
        // This is an equality test, not a lower bound: at 2, a failure makes 3 and resends; if
        // that resend fails too, the count becomes 4 and nothing is sent again.
        if (subDeviceCommandPresenter.retryCount == 3) {
            // The resend reuses the captured hid, iotId, param, style and device, so it repeats
            // the failed command unchanged.
            subDeviceCommandPresenter.sendDeviceStyle(str, str2, str3, str4, subDevice);
        }
    }
}
