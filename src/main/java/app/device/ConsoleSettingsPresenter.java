/*
 * Sends main-device settings to the server for a console settings screen: delete, rename, raw
 * param, channel and mode each post a small JSON body keyed by mid, and setSubDeviceParam posts a
 * sub device's param keyed by sid and mid. Every method follows the same order: show loading if a
 * view is attached, build the body, wrap the client call, then subscribe with lifecycle binding,
 * which needs a view. Success and error go to per-request consumer objects that carry the values
 * they need; only JSONException is caught, and it is rethrown unchanged.
 */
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

public final class ConsoleSettingsPresenter extends BasePresenter<ConsoleSettingsView> {

    public final DeviceHomeDispatcher limiter;
    /**
     * Created once from the session token read at construction.
     */
    public final HomgarClient client;

    public ConsoleSettingsPresenter() {
        this.limiter = new DeviceHomeDispatcher(5);
        this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    }

    /**
     * Posts only mid to the delete endpoint; DeviceResultConsumer is given mid for the success
     * path.
     */
    public final Disposable deleteDevice(String hid, String mid, String iotId) {
        try {
            Intrinsics.checkNotNullParameter(mid, "MID");
            ConsoleSettingsView settingsView = view;
            if (settingsView != null) {
                settingsView.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", mid);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.deleteDevice(requestBody));
            BaseView baseView = this.view;
            // A null view makes checkNotNull throw a NullPointerException, which is not a
            // JSONException and so passes the catch below untouched.
            Intrinsics.checkNotNull(baseView);
            return ((ObservableSubscribeProxy) configuration.as(baseView.getLifecycleTransformer())).subscribe(new DeviceResultConsumer(this, 5, mid), new StatusCallback(this, 1));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Sends mid and name to setDevice, the endpoint that setDeviceParam and setDeviceChannel also
     * use with other fields; DeviceCallback gets mid and name.
     */
    public final Disposable renameDevice(String mid, String iotId, String name) {
        try {
            CommonUtils.checkNotNullPairs(mid, "MID", iotId, "iotId", name, "name");
            ConsoleSettingsView settingsView = view;
            if (settingsView != null) {
                settingsView.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", mid);
            jsonObject.put("name", name);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setDevice(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            // Unlike setSubDeviceParam, the main-device methods return their Disposable to the
            // caller.
            return ((ObservableSubscribeProxy) configuration.as(baseView.getLifecycleTransformer())).subscribe(new DeviceCallback(this, mid, name, 4), new ErrorHandler(this, 22));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Posts mid with a param string passed through as given; DeviceUpdateHandler receives both for
     * the success path.
     */
    public final Disposable setDeviceParam(String mid, String iotId, String param) {
        try {
            CommonUtils.checkNotNullPairs(mid, "MID", iotId, "iotId", param, "param");
            ConsoleSettingsView settingsView = view;
            if (settingsView != null) {
                settingsView.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", mid);
            jsonObject.put("param", param);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setDevice(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            return ((ObservableSubscribeProxy) configuration.as(baseView.getLifecycleTransformer())).subscribe(new DeviceUpdateHandler(this, mid, param, 5), new PresenterConsumer(this, 19));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Only param is null-checked; sid and mid both come from subDevice, and a null subDevice
     * throws a NullPointerException that passes the JSONException catch. Returns nothing, so
     * disposal rests on the lifecycle binding.
     */
    public final void setSubDeviceParam(String hid, String mid, String param, SubDevice subDevice) {
        try {
            Intrinsics.checkNotNullParameter(param, "param");
            ConsoleSettingsView settingsView = view;
            if (settingsView != null) {
                settingsView.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", subDevice.getSid());
            jsonObject.put("mid", subDevice.getMid());
            jsonObject.put("param", param);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setSubDevice(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            ((ObservableSubscribeProxy) configuration.as(baseView.getLifecycleTransformer())).subscribe(new ParamUpdateConsumer(this, subDevice, param, 0), new PresenterResponseHandler(this, 22));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * No argument is null-checked; a null mid is dropped from the body by org.json, leaving only
     * recich.
     */
    public final Disposable setDeviceChannel(int recich, String mid, String iotId) {
        try {
            ConsoleSettingsView settingsView = view;
            if (settingsView != null) {
                settingsView.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", mid);
            jsonObject.put("recich", recich);
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setDevice(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            // ParamSetConsumer gets mid and recich for the success path.
            return ((ObservableSubscribeProxy) configuration.as(baseView.getLifecycleTransformer())).subscribe(new ParamSetConsumer(this, mid, recich), new RequestResultCallback(this, 29));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Sends the main device's deviceName and productKey with mid and fixed addr, port, mode and
     * empty param values; of the caller's arguments, only mid reaches the body.
     */
    public final Disposable setDeviceMode(String mid, String iotId) {
        try {
            Intrinsics.checkNotNullParameter(mid, "MID");
            Intrinsics.checkNotNullParameter(iotId, "iotId");
            ConsoleSettingsView settingsView = view;
            if (settingsView != null) {
                settingsView.showLoading();
            }
            MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
            JSONObject jsonObject = new JSONObject();
            // productKey starts null, so an unknown mid leaves both it and deviceName out of the
            // body.
            String productKey = null;
            jsonObject.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
            if (mainDevice != null) {
                productKey = mainDevice.getProductKey();
            }
            jsonObject.put("productKey", productKey);
            jsonObject.put("mid", mid);
            // These fixed values don't depend on the device found above.
            jsonObject.put("addr", 0);
            jsonObject.put("port", 1);
            jsonObject.put("mode", 0);
            jsonObject.put("param", "");
            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable configuration = BaseObservableKt.configuration(client.setDeviceMode(requestBody));
            BaseView baseView = this.view;
            Intrinsics.checkNotNull(baseView);
            return ((ObservableSubscribeProxy) configuration.as(baseView.getLifecycleTransformer())).subscribe(new StatusCallback(this, 0), new PresenterRequestConsumer(this, 22));
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets the JSONException leave unchanged, and the return type lets callers
        // write throw rethrow(e).
        throw (T) thrown;
    }
}
