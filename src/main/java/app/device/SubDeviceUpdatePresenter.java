/*
 * Edits a sub-device's name or param on the server and reports the result to a delete-style device
 * view. updateSubDevice looks up the cached SubDevice for its sid, builds a JSON body with only
 * the non-empty fields and posts it to the sub-device endpoint. The outcome goes to
 * MultiResultHandler on success and PresenterRequestConsumer on failure, bound to the view's
 * lifecycle.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.SubDevice;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.DeviceDeleteView;
import app.dispatch2.PresenterRequestConsumer;
import app.helpers.AppUtils;
import app.base.BasePresenter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.internal.Intrinsics;

public final class SubDeviceUpdatePresenter extends BasePresenter<DeviceDeleteView> {
    public final DeviceHomeDispatcher requestGate = new DeviceHomeDispatcher(1);
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    /**
     * nickname is what this method sends as mid and uses for the cache lookup; device and hid are
     * not read. A null name or param throws a NullPointerException at the length check, and
     * rethrow passes it on.
     */
    public final void updateSubDevice(int sub, String device, String nickname, String hid, String name, String param) {
        try {
            DeviceDeleteView loadingView = this.view;
            if (loadingView != null) {
                loadingView.showLoading();
            }

            SubDevice subDevice = Business.INSTANCE.getSubDevice(nickname, sub);
            JSONObject jsonObject = new JSONObject();
            // If (nickname, sub) is not cached, sid is null and is left out of the body.
            jsonObject.put("sid", subDevice != null ? subDevice.getSid() : null);
            jsonObject.put("mid", nickname);
            // Only send the fields that were filled in
            if (name.length() > 0) {
                jsonObject.put("name", name);
            }

            if (param.length() > 0) {
                jsonObject.put("param", param);
            }

            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(this.client.setSubDevice(body));
            DeviceDeleteView currentView = this.view;
            Intrinsics.checkNotNull(currentView);
            ((ObservableSubscribeProxy) observable.as(currentView.bindLifecycle()))
                    .subscribe(new MultiResultHandler(this, nickname, sub, name, param, 0), new PresenterRequestConsumer(this, 17));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
