/*
 * Sends device-setting changes to the server and reports the outcome through a parameter-update
 * view. Each public method follows the same path: show loading, build a small JSON body, call one
 * client endpoint and subscribe with a success and an error consumer. The subscription is bound to
 * the view's lifecycle. Main-device and sub-device variants first look up the cached device in
 * Business to fill the mid and sid fields. The view must still be attached when the subscription
 * is made.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.ParamUpdateView;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.PresenterConsumer;
import app.dispatch2.PresenterResponseHandler;
import app.helpers.AppUtils;
import app.base.BasePresenter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceSettingsPresenter extends BasePresenter<ParamUpdateView> {
    /**
     * The token is read from Business once, when the presenter is constructed, and that client
     * serves every request this presenter makes.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    public final DeviceHomeDispatcher loader = new DeviceHomeDispatcher(4);

    /**
     * Posts hid and the delay value to the batch delay endpoint. duration is not sent; it is
     * handed to the success consumer along with this presenter.
     */
    public final void setRainDelay(String hid, String printableSecret, RainDelaySelectDialog.Duration duration) {
        try {
            ParamUpdateView loadingView = this.view;
            if (loadingView != null) {
                loadingView.showLoading();
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hid", hid);
            jsonObject.put("delay", printableSecret);
            // Every method builds its body the same way: the JSON is sent as UTF-8
            // application/json.
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(this.client.batchDeviceDelay(body));
            ParamUpdateView currentView = this.view;
            // Showing the loading indicator tolerates a null view, but subscribing does not: if
            // the view was detached in between, this throws and rethrow passes the error up
            // unchanged.
            Intrinsics.checkNotNull(currentView);
            ((ObservableSubscribeProxy) observable.as(currentView.bindLifecycle())).subscribe(new ResponseCallback(this, 5, duration), new CallbackAdapter(this, 1));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Sends mid and param exactly as given, with no cache lookup. The success consumer gets both
     * values, so it can act on the change that was just applied.
     */
    public final void setDeviceParam(String mid, String param) {
        try {
            ParamUpdateView loadingView = this.view;
            if (loadingView != null) {
                loadingView.showLoading();
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", mid);
            jsonObject.put("param", param);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(this.client.setDevice(body));
            ParamUpdateView currentView = this.view;
            Intrinsics.checkNotNull(currentView);
            ((ObservableSubscribeProxy) observable.as(currentView.bindLifecycle())).subscribe(new ParamUpdateConsumer(this, mid, param), new PresenterResponseHandler(this, 29));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * unitSystemId and iotId are not used in this method. mid is used twice: first for the cache
     * lookup, then passed on to the success consumer.
     */
    public final void setMainDeviceParam(String unitSystemId, String mid, String iotId, String param, RainDelaySelectDialog.Duration durationMinutes) {
        try {
            ParamUpdateView loadingView = this.view;
            if (loadingView != null) {
                loadingView.showLoading();
            }

            MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
            JSONObject jsonObject = new JSONObject();
            // The main device itself is addressed with sid 0
            jsonObject.put("sid", 0);
            // If the main device is not cached, the value is null. org.json drops a key that is
            // put with null, so the request then goes out without a mid.
            jsonObject.put("mid", mainDevice != null ? mainDevice.getMid() : null);
            jsonObject.put("param", param);
            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(this.client.setDevice(body));
            ParamUpdateView currentView = this.view;
            Intrinsics.checkNotNull(currentView);
            ((ObservableSubscribeProxy) observable.as(currentView.bindLifecycle())).subscribe(new ResultDispatcher(this, mid, param, durationMinutes, 2), new PresenterRequestConsumer(this, 29));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Like setMainDeviceParam, but it calls the sub-device endpoint. sid and mid come from the
     * cached SubDevice rather than from the arguments.
     */
    public final void setSubDeviceParam(String unitSystemId, String mid, String iotId, int sid, String param, RainDelaySelectDialog.Duration durationMinute) {
        try {
            ParamUpdateView loadingView = this.view;
            if (loadingView != null) {
                loadingView.showLoading();
            }

            SubDevice subDevice = Business.INSTANCE.getSubDevice(mid, sid);

            JSONObject jsonObject = new JSONObject();
            // When no sub-device matches (mid, sid), both keys are null and are left out of the
            // body.
            jsonObject.put("sid", subDevice != null ? subDevice.getSid() : null);
            jsonObject.put("mid", subDevice != null ? subDevice.getMid() : null);
            jsonObject.put("param", param);

            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(this.client.setSubDevice(body));

            ParamUpdateView currentView = this.view;
            Intrinsics.checkNotNull(currentView);
            ((ObservableSubscribeProxy) observable.as(currentView.bindLifecycle())).subscribe(
                    new RainDelayOrRoomDevicesConsumer(this, mid, sid, param, durationMinute),
                    new CallbackDispatcher(this, 5)
            );
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same request as setSubDeviceParam, with sub as the sid. It returns the Disposable so the
     * caller can cancel the request early. Otherwise it ends with the view's lifecycle.
     */
    public final Disposable setSubDeviceParamWithSubscription(int sub, String unitSystemId, String mid, String hid, String param) {
        try {
            ParamUpdateView loadingView = this.view;
            if (loadingView != null) {
                loadingView.showLoading();
            }

            SubDevice subDevice = Business.INSTANCE.getSubDevice(mid, sub);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", subDevice != null ? subDevice.getSid() : null);
            jsonObject.put("mid", subDevice != null ? subDevice.getMid() : null);
            jsonObject.put("param", param);

            RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));

            Observable observable = BaseObservableKt.configuration(this.client.setSubDevice(body));

            ParamUpdateView currentView = this.view;
            Intrinsics.checkNotNull(currentView);
            Disposable disposable = ((ObservableSubscribeProxy) observable.as(currentView.bindLifecycle())).subscribe(
                    new SubDeviceUpdateConsumer(this, mid, sub, param),
                    new PresenterConsumer(this, 27)
            );

            return disposable;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping it. T is inferred as
     * RuntimeException at each call site, and the cast is erased at run time.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
