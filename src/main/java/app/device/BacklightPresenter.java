/*
 * Posts a new param string for one sub device, keyed by its sid and mid, through a HomgarClient
 * built from the session token, and passes the result to DeviceCallback or ErrorHandler. The
 * subscription is tied to the view's lifecycle and is not returned to the caller.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.SubDevice;

import app.base.BasePresenter;
import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.BacklightContract;
import com.uber.autodispose.ObservableSubscribeProxy;
import app.handler.ErrorHandler;
import app.helpers.AppUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class BacklightPresenter extends BasePresenter<BacklightContract> {
    public final DeviceHomeDispatcher requestHelper = new DeviceHomeDispatcher(5);

    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    public final void updateSubDeviceParam(String HID, String iotId, String param, SubDevice subDevice) {
        try {
            CommonUtils.checkNotNullPairs(HID, "HID", iotId, "iotId", param, "param");
            // showLoading tolerates a missing view, but the subscribe step reads this.view with no
            // guard, so a null view throws there.
            BacklightContract view = this.view;
            if (view != null) {
                view.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            // subDevice is not null-checked; a null one throws here, and the catch rethrows that
            // exception unchanged.
            jsonObject.put("sid", subDevice.getSid());
            jsonObject.put("mid", subDevice.getMid());
            jsonObject.put("param", param);
            // The body holds sid, mid and the raw param; the success handler later receives the
            // same subDevice and param.
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            ((ObservableSubscribeProxy) BaseObservableKt.configuration(this.client.setSubDevice(body)).as(this.view.bindLifecycle())).subscribe(new DeviceCallback(this, subDevice, param, 5), new ErrorHandler(this, 24));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
