/*
 * Sends one sub-device parameter change to the server and routes the reply to two callbacks.
 * setSubDeviceParam shows loading, builds a JSON body from the sub-device's mid and sid plus the
 * new param, logs it, and subscribes to setSubDevice bound to the view's lifecycle. DeviceCallback
 * kind 6 takes the success and TaggedCallbackAdapter kind 5 the error.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.SubDevice;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.SecondSensorCorrectionView;
import app.helpers.AppUtils;
import app.text.Logger;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.internal.Intrinsics;

public final class SecondSensorCorrectionPresenter extends BasePresenter<SecondSensorCorrectionView> {
    public final DeviceHomeDispatcher cache;
    public final HomgarClient client;

    public final void setSubDeviceParam(String label, String valueText, String param, SubDevice subDevice) {
        try {
            // A null param throws here, before loading is shown or any body is built.
            Intrinsics.checkNotNullParameter(param, "param");
            SecondSensorCorrectionView correctionView = this.view;
            if (correctionView != null) {
                correctionView.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", subDevice.getMid());
            jsonObject.put("sid", subDevice.getSid());
            jsonObject.put("param", param);
            Logger.logError(this.tag, jsonObject.toString());
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable rxTransformObservable = BaseObservableKt.configuration(this.client.setSubDevice(body));
            SecondSensorCorrectionView correctionView2 = this.view;
            // With no view attached this throws NullPointerException after the request is built
            // but before it is subscribed.
            Intrinsics.checkNotNull(correctionView2);
            ((ObservableSubscribeProxy) rxTransformObservable.as(correctionView2.bindLifecycle())).subscribe(new DeviceCallback(this, subDevice, param, 6), new TaggedCallbackAdapter(this, 5));
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException; it leaves here unwrapped, and the
            // throw keyword lets Java see that the method ends.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public SecondSensorCorrectionPresenter() {
        this.cache = new DeviceHomeDispatcher(5);
        // The token is read once here, so a token that Business holds later does not reach this
        // client.
        this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    }
}
