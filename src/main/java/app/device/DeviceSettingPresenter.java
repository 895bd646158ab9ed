/*
 * Builds JSON requests for the device settings screen from cached Business data and posts them
 * through a HomgarClient. Each call shows loading first and then subscribes bound to the view's
 * lifecycle. Success and error go to separate consumer objects that receive the request's
 * identifying values. JSONException from building the body is rethrown unchecked.
 */
package app.device;

import app.dispatch2.RequestCallback;
import app.dispatch2.PresenterConsumer;
import app.device.mvp.DeviceSettingView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;
import app.device.callback.DeviceHomeDispatcher;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONException;
import org.json.JSONObject;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public final class DeviceSettingPresenter extends BasePresenter<DeviceSettingView> {
    public final DeviceHomeDispatcher loader = new DeviceHomeDispatcher(4);

    /**
     * Built once when the presenter is created, with the token current at that moment. A token
     * change afterwards is not picked up by this presenter.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    /**
     * Posts a mode change for port at address addr of main device mid. Success is handled by
     * PortStatusUpdater with the mid, address, port and duration.
     */
    public final Disposable setDeviceMode(int addr, int port, int mode, int duration, String mid, String iotId) {
        try {
            DeviceSettingView deviceSettingView = this.view;
            if (deviceSettingView != null) {
                deviceSettingView.showLoading();
            }
            MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
            JSONObject jSONObject = new JSONObject();
            // When the main device is not cached, the value is null, and org.json drops the key,
            // so deviceName and productKey are omitted from the body.
            jSONObject.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
            jSONObject.put("productKey", mainDevice != null ? mainDevice.getProductKey() : null);
            jSONObject.put("mid", mid);
            jSONObject.put("addr", addr);
            jSONObject.put("port", port);
            jSONObject.put("mode", mode);
            jSONObject.put("duration", duration);
            // param is always sent as an empty string for a mode change.
            jSONObject.put("param", "");
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            Observable deviceMode = BaseObservableKt.configuration(this.client.setDeviceMode(companion.create(mediaType, jSONObject.toString())));
            // The returned Disposable lets the caller cancel early. Otherwise disposal follows the
            // view lifecycle binding, and errors go to RequestCallback.
            return ((ObservableSubscribeProxy) deviceMode.as(this.view.bindLifecycle())).subscribe(new PortStatusUpdater(this, mid, addr, port, duration), new RequestCallback(this, 10));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends the param for the sub-device at address addr under mid. The sid key is omitted
     * when that sub-device is not cached.
     */
    public final void setSubDeviceParam(String hid, String mid, String iotId, int addr, String param, RainDelaySelectDialog.Duration duration) {
        try {
            DeviceSettingView deviceSettingView = this.view;
            if (deviceSettingView != null) {
                deviceSettingView.showLoading();
            }
            // Looks up the sub-device by main device id and address only to read its sid for the
            // body.
            SubDevice subDevice = Business.INSTANCE.getSubDevice(mid, addr);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("sid", subDevice != null ? subDevice.getSid() : null);
            jSONObject.put("mid", mid);
            jSONObject.put("param", param);
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            // The body carries only sid, mid and param; addr and duration are not sent and reach
            // only the success consumer.
            Observable observable = BaseObservableKt.configuration(this.client.setSubDevice(companion.create(mediaType, jSONObject.toString())));
            ((ObservableSubscribeProxy) observable.as(this.view.bindLifecycle())).subscribe(new RainDelayOrRoomNameConsumer(this, mid, addr, param, duration), new PresenterConsumer(this, 11));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
