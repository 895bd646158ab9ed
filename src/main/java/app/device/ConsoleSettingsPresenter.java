package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.callback.DeviceHomeDispatcher;
import app.device.CommonUtils;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.PresenterConsumer;
import app.dispatch2.RequestResultCallback;
import app.dispatch2.PresenterResponseHandler;
import app.device.mvp.ConsoleSettingsView;
import app.handler.ErrorHandler;
import app.helpers.AppUtils;
import app.ui2.DeviceUpdateHandler;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;
import app.base.BaseView;
import io.reactivex.disposables.Disposable;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

/**
 * Settings actions for a main device. Each call shows loading, posts a JSON body, binds the
 * request to the view's lifecycle and hands back the Disposable.
 */
public final class ConsoleSettingsPresenter extends BasePresenter<ConsoleSettingsView> {

    public final DeviceHomeDispatcher limiter;
    public final HomgarClient client;

    public ConsoleSettingsPresenter() {
        this.limiter = new DeviceHomeDispatcher(5);
        // The token is read once, at construction.
        this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    }

    /**
     * Only the MID is checked and put in the body.
     */
    public final Disposable deleteDevice(String str, String str2, String str3) {
        try {
            Intrinsics.checkNotNullParameter(str2, "MID");
            ConsoleSettingsView deviceSettingsView2 = (ConsoleSettingsView) view;
            if (deviceSettingsView2 != null) {
                deviceSettingsView2.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", str2);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.deleteDevice(requestBody));
            BaseView baseView = this.view;
            // Throws if the view is gone. In that case showLoading above was skipped as well.
            Intrinsics.checkNotNull(baseView);
            return ((ObservableSubscribeProxy) configuration.as(((ConsoleSettingsView) baseView).getLifecycleTransformer())).subscribe(new DeviceResultConsumer(this, 5, str2), new StatusCallback(this, 1));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final Disposable renameDevice(String str, String str2, String str3) {
        try {
            // All three arguments must be non-null, though iotId is not sent.
            CommonUtils.checkNotNullPairs(str, "MID", str2, "iotId", str3, "name");
            ConsoleSettingsView deviceSettingsView2 = (ConsoleSettingsView) view;
            if (deviceSettingsView2 != null) {
                deviceSettingsView2.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            // Rename and param changes share the setDevice endpoint. Only the field beside "mid"
            // differs.
            jsonObject.put("mid", str);
            jsonObject.put("name", str3);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setDevice(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            return ((ObservableSubscribeProxy) configuration.as(((ConsoleSettingsView) baseView).getLifecycleTransformer())).subscribe(new DeviceCallback(this, str, str3, 4), new ErrorHandler(this, 22));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final Disposable setDeviceParam(String str, String str2, String str3) {
        try {
            CommonUtils.checkNotNullPairs(str, "MID", str2, "iotId", str3, "param");
            ConsoleSettingsView deviceSettingsView2 = (ConsoleSettingsView) view;
            if (deviceSettingsView2 != null) {
                deviceSettingsView2.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", str);
            jsonObject.put("param", str3);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setDevice(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            return ((ObservableSubscribeProxy) configuration.as(((ConsoleSettingsView) baseView).getLifecycleTransformer())).subscribe(new DeviceUpdateHandler(this, str, str3, 5), new PresenterConsumer(this, 19));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final void setSubDeviceParam(String str, String str2, String str3, SubDevice subDevice) {
        try {
            // subDevice must be non-null. The sid and mid sent come from it, not from the string
            // arguments.
            Intrinsics.checkNotNullParameter(str3, "param");
            ConsoleSettingsView deviceSettingsView2 = (ConsoleSettingsView) view;
            if (deviceSettingsView2 != null) {
                deviceSettingsView2.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", subDevice.getSid());
            jsonObject.put("mid", subDevice.getMid());
            jsonObject.put("param", str3);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setSubDevice(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            ((ObservableSubscribeProxy) configuration.as(((ConsoleSettingsView) baseView).getLifecycleTransformer())).subscribe(new ParamUpdateConsumer(this, subDevice, str3, 0), new PresenterResponseHandler(this, 22));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * No argument is null-checked. With org.json, putting a null value removes the key, so a null
     * MID leaves "mid" out of the body.
     */
    public final Disposable setDeviceChannel(int i, String str, String str2) {
        try {
            ConsoleSettingsView deviceSettingsView2 = (ConsoleSettingsView) view;
            if (deviceSettingsView2 != null) {
                deviceSettingsView2.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", str);
            // The channel goes out under the key "recich".
            jsonObject.put("recich", i);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setDevice(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            return ((ObservableSubscribeProxy) configuration.as(((ConsoleSettingsView) baseView).getLifecycleTransformer())).subscribe(new ParamSetConsumer(this, str, i), new RequestResultCallback(this, 29));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final Disposable setDeviceMode(String str, String str2) {
        try {
            Intrinsics.checkNotNullParameter(str, "MID");
            Intrinsics.checkNotNullParameter(str2, "iotId");
            ConsoleSettingsView deviceSettingsView2 = (ConsoleSettingsView) view;
            if (deviceSettingsView2 != null) {
                deviceSettingsView2.showLoading();
            }
            // When the device is not cached, deviceName and productKey are null. org.json then
            // omits both keys.
            MainDevice mainDevice = Business.INSTANCE.getMainDevice(str);
            JSONObject jsonObject = new JSONObject();
            String str3 = null;
            jsonObject.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
            if (mainDevice != null) {
                str3 = mainDevice.getProductKey();
            }
            jsonObject.put("productKey", str3);
            jsonObject.put("mid", str);
            // These four fields are sent with the same fixed values for every device.
            jsonObject.put("addr", 0);
            jsonObject.put("port", 1);
            jsonObject.put("mode", 0);
            jsonObject.put("param", "");
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setDeviceMode(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            return ((ObservableSubscribeProxy) configuration.as(((ConsoleSettingsView) baseView).getLifecycleTransformer())).subscribe(new StatusCallback(this, 0), new PresenterRequestConsumer(this, 22));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
