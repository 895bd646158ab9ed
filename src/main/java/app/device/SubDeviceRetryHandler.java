/*
 * Error callback for sending a sub-device parameter. It logs the failure, then increments the
 * presenter's shared retryCount. While that count is at most 2, it resends through sendDeviceParam
 * with the same captured HID, iotId, param and device.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.bean.SubDevice;

import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class SubDeviceRetryHandler implements Consumer {
    public final SubDeviceCommandPresenter presenter;
    public final String hid;
    public final String iotId;
    public final String param;
    public final SubDevice device;
    @Override
    public final void accept(Object obj) {
        SubDeviceCommandPresenter this$0 = presenter;
        String HID = hid;
        String iotId = this.iotId;
        String PARAM = param;
        SubDevice device = this.device;
        Throwable throwable = (Throwable)obj;

        // Each check throws on a null captured value before anything is logged or retried.
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(HID, "$HID");
        Intrinsics.checkNotNullParameter(iotId, "$iotId");
        Intrinsics.checkNotNullParameter(PARAM, "$param");
        Intrinsics.checkNotNullParameter(device, "$device");

        if (throwable instanceof ApiException) {
            EventMsgFactory.logApiException((ApiException) throwable, Logger.instance, this$0.tag);
        } else {
            MiscUtils.logThrowable(throwable, Logger.instance, this$0.tag);
        }

        // The failure count is stored on the presenter and is reset here once the retries
        // are used up, so a later command starts with a fresh count.
        int retries = this$0.retryCount + 1;
        this$0.retryCount = retries;
        // Trace: the first failure sets the count to 1 and resends, the second sets it to 2 and
        // resends, and the third sets it to 3 and stops. So this path makes at most two resends.
        if (retries <= 2) {
            this$0.sendDeviceParam(HID, iotId, PARAM, device);
        } else {
            this$0.retryCount = 0;
        }
    }

    public SubDeviceRetryHandler(final SubDeviceCommandPresenter presenter, final String hid, final String iotId, final String param, final SubDevice device) {
        this.presenter = presenter;
        this.hid = hid;
        this.iotId = iotId;
        this.param = param;
        this.device = device;
    }
}
