/*
 * Sends one device parameter change to the server. It shows loading, builds a JSON body from the
 * current home's hid, the MID, the iotId and the param, and posts it through client.setDevice. The
 * subscription is bound to the view's lifecycle, with the reply going to UpdateDispatcher and
 * errors going to ResultHandler.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Home;

import app.base.BasePresenter;
import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.TariffSettingView;
import com.uber.autodispose.ObservableSubscribeProxy;
import app.helpers.AppUtils;
import app.ui2.UpdateDispatcher;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class DeviceParamPresenter extends BasePresenter<TariffSettingView> {
    public final DeviceHomeDispatcher requestHelper = new DeviceHomeDispatcher(7);

    /**
     * Created once per presenter with the token held at that moment.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    public final void updateDeviceParam(String HID, String MID, String iotId, String param) {
        try {
            Intrinsics.checkNotNullParameter(MID, "MID");
            TariffSettingView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            Home mHome = Business.INSTANCE.getMHome();
            // With no current home the value is null, and org.json's put removes the key, so the
            // body then has no hid field.
            jsonObject.put("hid", mHome != null ? mHome.getHid() : null);
            jsonObject.put("mid", MID);
            jsonObject.put("iotId", iotId);
            jsonObject.put("param", param);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            ((ObservableSubscribeProxy) BaseObservableKt.configuration(this.client.setDevice(body)).as(this.view.bindLifecycle())).subscribe(new UpdateDispatcher(this, MID, param, 4), new ResultHandler(this, 5));
        } catch (Throwable thrown) {
            // Any throwable, including the checked JSONException that put can raise, propagates
            // unchanged without being declared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
