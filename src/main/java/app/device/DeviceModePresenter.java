/*
 * Sends a mode change for one port at a device address to the HomGar HTTP service and routes the
 * answer to callbacks. sendDeviceMode shows the view's loading state and looks up the main device
 * by mid. It then builds a JSON body from that device, the address, port, mode and duration, and
 * subscribes to the service call bound to the view's lifecycle. Success goes to
 * SubDevicePortConsumer and failure to RequestResultCallback.
 */
package app.device;

import app.device.mvp.DeviceModeView;
import app.dispatch2.RequestResultCallback;
import app.helpers.AppUtils;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.MainDevice;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BasePresenter;
import app.base.BaseView;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public final class DeviceModePresenter extends BasePresenter<DeviceModeView> {
    /**
     * Built once per presenter, with the token that Business holds at construction time.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    /**
     * The last parameter is never read. A view must be attached: the view is checked non-null
     * before subscribing, and a null view throws.
     */
    public final Disposable sendDeviceMode(int addr, int port, int mode, int duration, String mid, String unused) {
        try {
            Intrinsics.checkNotNullParameter(mid, "MID");
            BaseView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
            JSONObject object = new JSONObject();
            // With no main device known for mid, deviceName and productKey are put as null, so
            // JSONObject leaves those keys out of the body.
            object.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
            object.put("productKey", mainDevice != null ? mainDevice.getProductKey() : null);
            object.put("mid", mid);
            object.put("addr", addr);
            object.put("port", port);
            object.put("mode", mode);
            object.put("duration", duration);
            // param is sent as an empty string in every request.
            object.put("param", "");
            RequestBody body = AppUtils.createJsonBody(object, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(client.setDeviceMode(body));
            DeviceModeView checkedView = this.view;
            Intrinsics.checkNotNull(checkedView);
            // AutoDispose ends the subscription with the view's lifecycle, and the returned
            // Disposable lets the caller cancel it earlier.
            return ((ObservableSubscribeProxy) observable.as(checkedView.bindLifecycle())).subscribe(new SubDevicePortConsumer(this, mid, addr, port, duration), new RequestResultCallback(this, 28));
        } catch (Throwable throwable) {
            // Any throwable, checked or not, leaves the method as it is, without being wrapped.
            throw rethrowUnchecked(throwable);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
