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
import app.validation.ParamChecks;
import app.dispatch2.CallbackDispatcher2;
import app.dispatch2.CallbackDispatcher3;
import app.dispatch2.CallbackDispatcher4;
import app.dispatch2.DispatchingCallback2;
import presenter.BasePresenter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class DeviceActionPresenter extends BasePresenter<SettingsView> {
    public final j0.a_2 requestGate = new j0.a_2(3);
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    public final void deleteSubDevice(int deletePos, String hid, String mid, String iotId) {
        // Parameters are checked before any loading indicator is shown.
        ParamChecks.requireParams(hid, "HID", mid, "MID", iotId, "iotId");
        SettingsView it = (SettingsView) this.view;
        if (it != null) {
            it.showLoading();
        }
        Business business = Business.INSTANCE;
        MainDevice mainDevice = business.getMainDevice(mid);
        // With no cached main device for mid, loading is hidden and no request is sent.
        if (mainDevice == null) {
            SettingsView it2 = (SettingsView) this.view;
            if (it2 != null) {
                it2.hideLoading();
                return;
            }
            return;
        }
        DeleteSubDeviceInfo deleteSubDeviceInfo = business.getSubDeviceDeleteSubRequest(hid, mid, iotId, deletePos, 0);
        // No delete request could be built, so loading is hidden and nothing is sent.
        if (deleteSubDeviceInfo == null) {
            SettingsView it3 = (SettingsView) this.view;
            if (it3 != null) {
                it3.hideLoading();
                return;
            }
            return;
        }


        String data = new  Gson().toJson(deleteSubDeviceInfo.getRequest());
        RequestBody requestBody = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), data.toString());


        ih.g_2 observableF1 = BaseObservableKt.configuration(this.client.deleteSubDevice(requestBody));
        // The view is dereferenced below for bindToLifecycle, so an attached view is required
        // here.
        qi.i_2.c(this.view);
        // Success goes to DeviceOperationConsumer with type 2 and errors to DispatchingCallback2.
        // If no subscription is returned, loading is hidden here because no callback will do it.
        if (((hh.l_2) observableF1.d(((SettingsView) this.view).bindToLifecycle()))
                .a(new DeviceOperationConsumer(this, mid, deleteSubDeviceInfo, deletePos, 2), new DispatchingCallback2(this, 27)) == null) {
            SettingsView it4 = (SettingsView) this.view;
            if (it4 != null) {
                it4.hideLoading();
            }
        }
    }

    /**
     * Builds a new client from the current token and language instead of reusing the field client.
     * The returned subscription is bound to the view lifecycle.
     */
    public final lh.b_2 loadProductGroups(final int deletePos, String hid) {
        SettingsView it = (SettingsView) this.view;
        if (it != null) {
            it.showLoading();
        }
        ServiceGenerator generator = ServiceGenerator.INSTANCE;
        Business business = Business.INSTANCE;
        HomgarClient obj = generator.createHomgarService(business.getMToken());
        ih.g_2 observableF1 = BaseObservableKt.configuration(obj.productGroupDistribution(business.getLanguage(), hid));
        qi.i_2.c(this.view);
        return ((hh.l_2) observableF1.d(((SettingsView) this.view).bindToLifecycle())).a(new DeviceConfigCallback(this, deletePos), new CallbackDispatcher3(this, 14));
    }

    /**
     * The body carries only sid, mid and the new name. hid and iotId are checked for null but
     * never sent.
     */
    public final lh.b_2 renameSubDevice(final String hid, final String iotId, final String name, final SubDevice device) {
        try {
            qi.i_2.f(hid, "HID");
            qi.i_2.f(iotId, "iotId");
            qi.i_2.f(name, "name");
            qi.i_2.f(device, "device");
            SettingsView it = (SettingsView) this.view;
            if (it != null) {
                it.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", device.getSid());
            jsonObject.put("mid", device.getMid());
            jsonObject.put("name", name);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            ih.g_2 observableF1 = BaseObservableKt.configuration(this.client.setSubDevice(body));
            qi.i_2.c(this.view);
            return ((hh.l_2) observableF1.d(((SettingsView) this.view).bindToLifecycle())).a(new UpdateDispatcher(this, device, name, 2), new CallbackDispatcher2(this, 19));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the same endpoint as rename, but sends "param" instead of "name". hid and iotId are
     * unused, and the subscription is not returned.
     */
    public final void setSubDeviceParam(final String hid, final String iotId, final String param, final SubDevice device) {
        try {
            qi.i_2.f(param, "param");
            qi.i_2.f(device, "device");
            SettingsView it = (SettingsView) this.view;
            if (it != null) {
                it.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", device.getSid());
            jsonObject.put("mid", device.getMid());
            jsonObject.put("param", param);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            ih.g_2 observableF1 = BaseObservableKt.configuration(this.client.setSubDevice(body));
            qi.i_2.c(this.view);
            ((hh.l_2) observableF1.d(((SettingsView) this.view).bindToLifecycle())).a(new DeviceUpdateHandler(this, device, param, 3), new CallbackDispatcher4(this, 15));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
