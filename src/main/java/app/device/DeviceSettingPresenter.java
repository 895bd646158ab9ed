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

/**
 * Posts device and sub-device setting changes. The client captures the token current when this
 * presenter is built.
 */
public final class DeviceSettingPresenter extends BasePresenter<DeviceSettingView> {
    public final DeviceHomeDispatcher loader = new DeviceHomeDispatcher(4);

    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    /**
     * Posts a mode change for port i3 at address i2 of main device str. Success is handled by
     * PortStatusUpdater with the mid, address, port and duration.
     */
    public final Disposable setDeviceMode(int i2, int i3, int i4, int i5, String str, String str2) {
        try {
            DeviceSettingView deviceSettingView = this.view;
            if (deviceSettingView != null) {
                deviceSettingView.showLoading();
            }
            MainDevice mainDevice = Business.INSTANCE.getMainDevice(str);
            JSONObject jSONObject = new JSONObject();
            // JSONObject.put with a null value removes the key, so deviceName and productKey are
            // left out of the body when the main device is not cached.
            jSONObject.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
            jSONObject.put("productKey", mainDevice != null ? mainDevice.getProductKey() : null);
            jSONObject.put("mid", str);
            jSONObject.put("addr", i2);
            jSONObject.put("port", i3);
            jSONObject.put("mode", i4);
            jSONObject.put("duration", i5);
            // Mode changes always send an empty param.
            jSONObject.put("param", "");
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType parse = MediaType.Companion.parse("application/json; charset=utf-8");
            String jSONObject2 = jSONObject.toString();
            RequestBody create = companion.create(parse, jSONObject2);
            Observable deviceMode = BaseObservableKt.configuration(this.client.setDeviceMode(create));
            DeviceSettingView deviceSettingView2 = this.view;
            return ((ObservableSubscribeProxy) deviceMode.as(deviceSettingView2.bindLifecycle())).subscribe(new PortStatusUpdater(this, str, i2, i3, i5), new RequestCallback(this, 10));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends the param str4 for the sub-device at address i2 under mid str2. The sid key is omitted
     * when that sub-device is not cached.
     */
    public final void setSubDeviceParam(String str, String str2, String str3, int i2, String str4, RainDelaySelectDialog.Duration duration) {
        try {
            DeviceSettingView deviceSettingView = this.view;
            if (deviceSettingView != null) {
                deviceSettingView.showLoading();
            }
            SubDevice subDevice = Business.INSTANCE.getSubDevice(str2, i2);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("sid", subDevice != null ? subDevice.getSid() : null);
            jSONObject.put("mid", str2);
            jSONObject.put("param", str4);
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType parse = MediaType.Companion.parse("application/json; charset=utf-8");
            String jSONObject2 = jSONObject.toString();
            RequestBody create = companion.create(parse, jSONObject2);
            // The subscription is not returned here. The success handler receives mid, address,
            // param and duration to patch local state.
            Observable subDevice2 = BaseObservableKt.configuration(this.client.setSubDevice(create));
            DeviceSettingView deviceSettingView2 = this.view;
            ((ObservableSubscribeProxy) subDevice2.as(deviceSettingView2.bindLifecycle())).subscribe(new RainDelayOrRoomNameConsumer(this, str2, i2, str4, duration), new PresenterConsumer(this, 11));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
