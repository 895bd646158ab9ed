/*
 * Sends sub-device requests for the settings screen and routes each response to a callback object
 * chosen by a numeric type code. Every method shows the view's loading state, builds a JSON
 * request body, wraps the client call with BaseObservableKt.configuration, binds it to the view's
 * lifecycle and subscribes with separate success and error handlers. The view may be null when
 * loading is toggled, but it must be attached by subscription time or checkNotNull throws.
 * Deletion builds its request through Business from a known main device, while rename and
 * parameter updates post sid and mid taken straight from the SubDevice.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.google.gson.Gson;

import app.device.mvp.SettingsView;
import app.helpers.AppUtils;
import app.ui2.DeviceUpdateHandler;
import app.ui2.UpdateDispatcher;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.RequestCallback;
import app.dispatch2.PresenterConsumer;
import app.dispatch2.RequestResultCallback;
import app.base.BasePresenter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import app.device.callback.DeviceHomeDispatcher;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceActionPresenter extends BasePresenter<SettingsView> {
    public final DeviceHomeDispatcher requestGate = new DeviceHomeDispatcher(3);
    /**
     * Created once with the token held at construction, whereas loadProductGroups builds a fresh
     * client on each call from the current token.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    /**
     * Both early exits below hide loading themselves, because no request is sent and so no
     * callback will ever run.
     */
    public final void deleteSubDevice(int deletePos, String hid, String mid, String iotId) {
        CommonUtils.checkNotNullPairs(hid, "HID", mid, "MID", iotId, "iotId");
        SettingsView it = this.view;
        if (it != null) {
            it.showLoading();
        }
        Business business = Business.INSTANCE;
        MainDevice mainDevice = business.getMainDevice(mid);
        if (mainDevice == null) {
            SettingsView it2 = this.view;
            if (it2 != null) {
                it2.hideLoading();
                return;
            }
            return;
        }
        // Business turns the IDs and list position into the request, and a null result also aborts
        // before any network call.
        DeleteSubDeviceInfo deleteSubDeviceInfo = business.getSubDeviceDeleteSubRequest(hid, mid, iotId, deletePos, 0);
        if (deleteSubDeviceInfo == null) {
            SettingsView it3 = this.view;
            if (it3 != null) {
                it3.hideLoading();
                return;
            }
            return;
        }


        // Only the inner request is serialized, while the whole info object goes to the success
        // handler along with mid and the position.
        String data = new  Gson().toJson(deleteSubDeviceInfo.getRequest());


        Observable observableF1 = BaseObservableKt.configuration(this.client.deleteSubDevice(RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), data.toString())));
        // Throws if the view was detached after showLoading, since the subscription below is bound
        // to the view's lifecycle.
        Intrinsics.checkNotNull(this.view);
        // Success goes to DeviceOperationConsumer with type 2 and errors to RequestResultCallback.
        // If no subscription is returned, loading is hidden here because no callback will do it.
        if (((ObservableSubscribeProxy) observableF1.as(this.view.bindToLifecycle()))
                .subscribe(new DeviceOperationConsumer(this, mid, deleteSubDeviceInfo, deletePos, 2), new RequestResultCallback(this, 27)) == null) {
            SettingsView it4 = this.view;
            if (it4 != null) {
                it4.hideLoading();
            }
        }
    }

    /**
     * Fetches the product group distribution for hid in the current language. Success goes to
     * DeviceConfigCallback with the given position, errors go to RequestCallback type 14, and the
     * returned Disposable lets the caller cancel.
     */
    public final Disposable loadProductGroups(final int deletePos, String hid) {
        SettingsView it = this.view;
        if (it != null) {
            it.showLoading();
        }
        ServiceGenerator generator = ServiceGenerator.INSTANCE;
        Business business = Business.INSTANCE;
        Observable observableF1 = BaseObservableKt.configuration(generator.createHomgarService(business.getMToken()).productGroupDistribution(business.getLanguage(), hid));
        Intrinsics.checkNotNull(this.view);
        return ((ObservableSubscribeProxy) observableF1.as(this.view.bindToLifecycle())).subscribe(new DeviceConfigCallback(this, deletePos), new RequestCallback(this, 14));
    }

    /**
     * hid and iotId are checked for null but are not sent. The body carries only sid, mid and the
     * new name, and UpdateDispatcher receives the device and name with type 2.
     */
    public final Disposable renameSubDevice(final String hid, final String iotId, final String name, final SubDevice device) {
        try {
            Intrinsics.checkNotNullParameter(hid, "HID");
            Intrinsics.checkNotNullParameter(iotId, "iotId");
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(device, "device");
            SettingsView it = this.view;
            if (it != null) {
                it.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", device.getSid());
            jsonObject.put("mid", device.getMid());
            jsonObject.put("name", name);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observableF1 = BaseObservableKt.configuration(this.client.setSubDevice(body));
            Intrinsics.checkNotNull(this.view);
            return ((ObservableSubscribeProxy) observableF1.as(this.view.bindToLifecycle())).subscribe(new UpdateDispatcher(this, device, name, 2), new PresenterRequestConsumer(this, 19));
        } catch (Throwable thrown) {
            // A failure before subscription, such as a JSONException from put, propagates to the
            // caller with the request unsent and the loading state still shown.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the same endpoint as renaming, with a param field in place of name. Nothing is
     * returned, so the subscription lives only through the lifecycle binding; success goes to
     * DeviceUpdateHandler type 3 and errors to PresenterConsumer type 15.
     */
    public final void setSubDeviceParam(final String hid, final String iotId, final String param, final SubDevice device) {
        try {
            Intrinsics.checkNotNullParameter(param, "param");
            Intrinsics.checkNotNullParameter(device, "device");
            SettingsView it = this.view;
            if (it != null) {
                it.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", device.getSid());
            jsonObject.put("mid", device.getMid());
            jsonObject.put("param", param);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observableF1 = BaseObservableKt.configuration(this.client.setSubDevice(body));
            Intrinsics.checkNotNull(this.view);
            ((ObservableSubscribeProxy) observableF1.as(this.view.bindToLifecycle())).subscribe(new DeviceUpdateHandler(this, device, param, 3), new PresenterConsumer(this, 15));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
