/*
 * Sends sub-device requests through a token-bearing client: querying and subscribing to a device's
 * realtime state, and updating a sub-device's parameters or style. Each method builds a JSON body,
 * wraps it as application/json, applies the shared BaseObservableKt configuration, binds the call
 * to the attached view's lifecycle, and subscribes a success consumer and an error consumer built
 * from the same arguments. The responses are handled only in those consumers, not in this class.
 */
package app.device;

import app.device.callback.DeviceStatusCallback;
import app.device.mvp.StatusListener;
import app.dispatch2.PresenterResponseHandler;
import app.handler.ErrorHandler;
import app.helpers.AppUtils;
import app.device.callback.DeviceHomeDispatcher;
import app.base.BasePresenter;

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
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;

public final class SubDeviceStatusPresenter extends BasePresenter<StatusListener> {
    public int count;
    /**
     * The token is read from Business once, when the presenter is constructed.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    public final DeviceHomeDispatcher requestQueue = new DeviceHomeDispatcher(4);

    /**
     * Body is {"mid": mid, "addr": addr}. The view must be attached, since it is dereferenced to
     * bind the call to its lifecycle.
     */
    public final Disposable fetchRealtimeState(int addr, String mid) throws JSONException {
        // A null mid throws before any body is built or any request is sent.
        Intrinsics.checkNotNullParameter(mid, "MID");

        JSONObject body = new JSONObject();
        body.put("mid", mid);
        body.put("addr", addr);

        RequestBody creatObject = AppUtils.createJsonBody(body, "jsonObject.toString()",
                     RequestBody.Companion,
                                MediaType.Companion.parse("application/json; charset=utf-8")
        );

        Observable call = BaseObservableKt.configuration(this.client.queryRealTimeState(creatObject));

        StatusListener responseBody = this.view;
        Intrinsics.checkNotNull(responseBody);
        ObservableSubscribeProxy subscriber = (ObservableSubscribeProxy) call.as(responseBody.bindLifecycle());

        // Returns the Disposable so the caller can cancel the call. Success goes to
        // DeviceStatusCallback with addr, 2, this presenter and mid, and errors go to ErrorHandler
        // kind 17.
        return subscriber.subscribe(
            new DeviceStatusCallback(addr, 2, this, mid),
            new ErrorHandler(this, 17)
        );
    }

    /**
     * The sid and mid sent come from subDevice; the mid and sid arguments are only passed on to the
     * error handler.
     */
    public final void updateSubDevice(String mid, String sid, String key, SubDevice subDevice) {

        JSONObject data;

        try {
            data = new JSONObject();
            data.put("sid", subDevice.getSid());
            data.put("mid", subDevice.getMid());

            // An empty key leaves out "param", so the body is only {"sid": ..., "mid": ...}. The
            // key must be non-null because length() is called on it.
            if (key.length() > 0) {
                data.put("param", key);
            }

            RequestBody createJsonBody = AppUtils.createJsonBody(data, "jsonObject.toString()",
                    RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8")
            );

            Observable call = BaseObservableKt.configuration(this.client.setSubDevice(createJsonBody));
            StatusListener statusListener = this.view;
            Intrinsics.checkNotNull(statusListener);

            ObservableSubscribeProxy subscriber = (ObservableSubscribeProxy) call.as(statusListener.bindLifecycle());
            // ParamUpdateHandler gets the sub-device and key, and the error consumer gets every
            // argument so it can act on the same update.
            subscriber.subscribe(new ParamUpdateHandler(subDevice, key, this, 0), new DeviceParamErrorHandler(this, mid, sid, key, subDevice));

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Works like updateSubDevice on the same setSubDevice endpoint, but adds "style": paramKey.
     * Example: key "" and paramKey "s1" send {"mid": ..., "sid": ..., "style": "s1"}. The mid and
     * sid arguments only reach StyleUpdateRetryConsumer.
     */
    public final void updateSubDeviceStyle(String mid, String sid, String key, String paramKey, SubDevice subDevice) {

        JSONObject body;
        RequestBody createJsonBody;

        try {
            body = new JSONObject();
            body.put("mid", subDevice.getMid());
            body.put("sid", subDevice.getSid());
            body.put("style", paramKey);

            if (key.length() > 0) {
                body.put("param", key);
            }

            createJsonBody = AppUtils.createJsonBody(body, "jsonObject.toString()",
                    RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8")
            );

            Observable call = BaseObservableKt.configuration(this.client.setSubDevice(createJsonBody));

            StatusListener statusListener = this.view;
            Intrinsics.checkNotNull(statusListener);

            ObservableSubscribeProxy subscriber = (ObservableSubscribeProxy) call.as(statusListener.bindLifecycle());
            subscriber.subscribe(new ResultDispatcher(subDevice, key, paramKey, this, 1), new StyleUpdateRetryConsumer(this, mid, sid, key, paramKey, subDevice));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Looks up the main device by mid in Business. With none found, deviceName and productKey are
     * put as null, which JSONObject.put treats as removing the key, so the body holds only mid and
     * addr. Success goes to StatusConsumer with mid, addr and 0, and errors go to
     * PresenterResponseHandler kind 18.
     */
    public final Disposable subscribeRealtime(int addr, String mid, String str) throws JSONException {
        Intrinsics.checkNotNullParameter(mid, "MID");


        MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
        JSONObject body = new JSONObject();
        body.put("mid", mid);
        body.put("addr", addr);
        body.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
        body.put("productKey", mainDevice != null ? mainDevice.getProductKey() : null);

        RequestBody createJsonBody = AppUtils.createJsonBody(body, "jsonObject.toString()",
                RequestBody.Companion,
                MediaType.Companion.parse("application/json; charset=utf-8")
        );

        Observable call = BaseObservableKt.configuration(this.client.subscribeRealtimeStatus(createJsonBody));
        StatusListener statusListener = this.view;
        Intrinsics.checkNotNull(statusListener);

        return ((ObservableSubscribeProxy) call.as(statusListener.bindLifecycle())).subscribe(new StatusConsumer(this, mid, addr, 0), new PresenterResponseHandler(this, 18));
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
