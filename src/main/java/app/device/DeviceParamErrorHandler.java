package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.bean.SubDevice;

import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

/**
 * Logs each failure and counts it on the adapter. The counter is shared across all calls on that
 * adapter and is reset when a retry is sent.
 */
public final class DeviceParamErrorHandler implements Consumer {
    public final SubDeviceStatusPresenter owner;
    public final String hid;
    public final String iotId;
    public final String param;
    public final SubDevice device;

    public DeviceParamErrorHandler(SubDeviceStatusPresenter presenter, String str, String str2, String str3, SubDevice subDevice) {
        this.owner = presenter;
        this.hid = str;
        this.iotId = str2;
        this.param = str3;
        this.device = subDevice;
    }

    @Override // consumer.Consumer
    public final void accept(Object obj) {
        SubDeviceStatusPresenter adapter = this.owner;

        String hid = this.hid;
        String iotId = this.iotId;

        String param = this.param;
        final SubDevice device = this.device;
        Throwable throwable = (Throwable) obj;
        Intrinsics.checkNotNullParameter(adapter, "this$0");
        Intrinsics.checkNotNullParameter(hid, "$HID");
        Intrinsics.checkNotNullParameter(iotId, "$iotId");
        Intrinsics.checkNotNullParameter(param, "$param");
        Intrinsics.checkNotNullParameter(device, "$device");
        if (throwable instanceof ApiException) {
            Logger instance = Logger.instance;
            String str = adapter.tag;
            ApiException exc = (ApiException) throwable;
            EventMsgFactory.logApiException(exc, instance, str);
        } else {
            MiscUtils.logThrowable(throwable, Logger.instance, adapter.tag);
        }
        // Example: failures one and two raise count to 1 and 2 and only log. The third makes it 3
        // > 2, resets count and calls updateSubDevice once more with the same arguments.
        int i = adapter.count + 1;
        adapter.count = i;
        if (i > 2) {
            adapter.count = 0;
            adapter.updateSubDevice(hid, iotId, param, device);
        }
    }
}
