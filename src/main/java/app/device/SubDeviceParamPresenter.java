/*
 * Sends one parameter update for a sub-device to the HomGar service for a SubDeviceParamView,
 * showing a loading indicator first. The JSON body holds sid, mid and param, with param included
 * even when empty. The result goes to DeviceUpdateHandler on success or AddDeviceConsumer on
 * error, both bound to the view's lifecycle.
 */
package app.device;

import app.device.mvp.SubDeviceParamView;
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

public final class SubDeviceParamPresenter extends BasePresenter<SubDeviceParamView> {
    /**
     * Created once with the token current at construction, so later token changes do not reach it.
     */
    public final HomgarClient client;
    public final DeviceHomeDispatcher executor = new DeviceHomeDispatcher(2);

    public SubDeviceParamPresenter() {
        Business business = Business.INSTANCE;
        this.client = ServiceGenerator.INSTANCE.createHomgarService(business.getMToken());
    }

    /**
     * HID and ID are accepted but not put into the request body; subDevice must be non-null since
     * its sid and mid are read directly.
     */
    public final void sendSubDeviceParam(String HID, String ID, String param, SubDevice subDevice) {
        try {
            Intrinsics.checkNotNullParameter(param, "param");
            BaseView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("sid", subDevice.getSid());
            jSONObject.put("mid", subDevice.getMid());
            // Unlike the command presenter, an empty param is still sent as an empty string.
            jSONObject.put("param", param);
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            String json = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            Observable configuration = BaseObservableKt.configuration(this.client.setSubDevice(companion.create(mediaType, json)));
            BaseView view2 = this.view;
            // Throws if the view is detached, even though showLoading above tolerated a null view.
            Intrinsics.checkNotNull(view2);
            ((ObservableSubscribeProxy) configuration.as(view2.bindLifecycle())).subscribe(new DeviceUpdateHandler(this, subDevice, param, 2), new AddDeviceConsumer(this, 0));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets the original throwable, checked or not, propagate unchanged from
        // the callers' catch blocks.
        throw (T) thrown;
    }
}
