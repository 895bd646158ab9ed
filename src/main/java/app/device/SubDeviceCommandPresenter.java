/*
 * Sends parameter and style commands for a sub-device to the HomGar service and schedules delayed
 * work for a SensorView. Both send methods build a JSON body from the sub-device's sid and mid and
 * post it through one HomgarClient. They bind the subscription to the view's lifecycle. The
 * success and error handlers receive this presenter with the request's arguments; the error
 * handlers also receive HID and ID, which the body itself never carries. scheduleRefresh posts a
 * SubDeviceLinkTask to the main thread after one second.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import app.device.mvp.SensorView;
import app.ui2.DeviceUpdateHandler;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.SubDevice;
import app.device.callback.DeviceHomeDispatcher;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BasePresenter;
import app.base.BaseView;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class SubDeviceCommandPresenter extends BasePresenter<SensorView> {
    /**
     * Built once from the token current at construction, so a later token change is not seen
     * through this client.
     */
    public final HomgarClient client;
    public final DeviceHomeDispatcher executor = new DeviceHomeDispatcher(4);
    public int retryCount;

    public SubDeviceCommandPresenter() {
        Business business = Business.INSTANCE;
        this.client = ServiceGenerator.INSTANCE.createHomgarService(business.getMToken());
    }

    public final void scheduleRefresh(int i, String MID) {
        Intrinsics.checkNotNullParameter(MID, "MID");
        // A new Handler on the main Looper runs the task on the UI thread after 1000 ms, whatever
        // thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(new SubDeviceLinkTask(this, MID, i), 1000L);
    }

    /**
     * param and subDevice must be non-null, as both are dereferenced without checks; no loading
     * indicator is shown for this request.
     */
    public final void sendDeviceParam(String HID, String ID, String param, SubDevice subDevice) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("sid", subDevice.getSid());
            jSONObject.put("mid", subDevice.getMid());
            // An empty param leaves the key out, so the body then carries only sid and mid.
            if (param.length() > 0) {
                jSONObject.put("param", param);
            }
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            String json = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            Observable configuration = BaseObservableKt.configuration(this.client.setSubDevice(companion.create(mediaType, json)));
            BaseView view = this.view;
            // Throws if the view is detached, after the body has been built.
            Intrinsics.checkNotNull(view);
            ((ObservableSubscribeProxy) configuration.as(view.bindLifecycle())).subscribe(new DeviceUpdateHandler(subDevice, param, this, 7), new SubDeviceRetryHandler(this, HID, ID, param, subDevice));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void sendDeviceStyle(String HID, String ID, String param, String style, SubDevice subDevice) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("sid", subDevice.getSid());
            jSONObject.put("mid", subDevice.getMid());
            // style is always written, even when empty, while param is still dropped when empty.
            jSONObject.put("style", style);
            if (param.length() > 0) {
                jSONObject.put("param", param);
            }
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            String json = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            Observable configuration = BaseObservableKt.configuration(this.client.setSubDevice(companion.create(mediaType, json)));
            BaseView view = this.view;
            Intrinsics.checkNotNull(view);
            ((ObservableSubscribeProxy) configuration.as(view.bindLifecycle())).subscribe(new ParamCallbackConsumer(subDevice, param, style, this, 0), new RetryErrorConsumer(this, HID, ID, param, style, subDevice));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
