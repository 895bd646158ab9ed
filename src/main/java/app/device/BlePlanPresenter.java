/*
 * Posts a param string for the sub device found by mid and addr, in two variants that build the
 * same JSON body of sid, mid and param. sendSubDeviceParam also passes a rain-delay Duration to
 * its success consumer and returns nothing, while requestSubDeviceParam returns the Disposable and
 * uses a different pair of consumers. Both show loading first, need an attached view to subscribe
 * and tie the subscription to its lifecycle.
 */
package app.device;

import app.device.mvp.ParamUpdateView;
import app.dispatch2.RequestCallback;
import app.dispatch2.PresenterConsumer;
import app.helpers.AppUtils;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BaseView;
import app.device.callback.DeviceHomeDispatcher;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public final class BlePlanPresenter extends BleSyncPresenter<ParamUpdateView> {
    public final DeviceHomeDispatcher lock = new DeviceHomeDispatcher(4);
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    public final void sendSubDeviceParam(String unused, String mid, String iotId, int addr, String param, RainDelaySelectDialog.Duration duration) {
        try {
            CommonUtils.checkNotNullPairs(mid, "MID", iotId, "iotId", param, "param");
            BaseView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            // An addr with no matching sub device is not rejected: sid and mid are then null,
            // which org.json drops from the body, leaving only param.
            SubDevice subDevice = Business.INSTANCE.getSubDevice(mid, addr);
            JSONObject object = new JSONObject();
            object.put("sid", subDevice != null ? subDevice.getSid() : null);
            object.put("mid", subDevice != null ? subDevice.getMid() : null);
            object.put("param", param);
            RequestBody body = AppUtils.createJsonBody(object, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            // The success consumer receives mid, addr, param, this presenter and duration; the
            // Disposable is dropped, leaving disposal to the lifecycle binding.
            Observable observable = BaseObservableKt.configuration(client.setSubDevice(body));
            BaseView checkedView = this.view;
            // A null view, which only skipped showLoading above, throws here; the catch rethrows
            // it unchanged.
            Intrinsics.checkNotNull(checkedView);
            ((ObservableSubscribeProxy) observable.as(checkedView.bindLifecycle())).subscribe(new RainDelayOrRoomNameConsumer(mid, addr, param, this, duration), new PresenterConsumer(this, 10));
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Same request as sendSubDeviceParam, with addr as the first argument and no duration; the
     * Disposable is returned so the caller can also cancel it.
     */
    public final Disposable requestSubDeviceParam(int addr, String unused, String mid, String iotId, String param) {
        try {
            CommonUtils.checkNotNullPairs(mid, "MID", iotId, "iotId", param, "param");
            BaseView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            SubDevice subDevice = Business.INSTANCE.getSubDevice(mid, addr);
            JSONObject object = new JSONObject();
            object.put("sid", subDevice != null ? subDevice.getSid() : null);
            object.put("mid", subDevice != null ? subDevice.getMid() : null);
            object.put("param", param);
            RequestBody body = AppUtils.createJsonBody(object, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));
            Observable observable = BaseObservableKt.configuration(client.setSubDevice(body));
            BaseView checkedView = this.view;
            Intrinsics.checkNotNull(checkedView);
            // DeviceParamUpdater gets mid, addr and param for the success path; RequestCallback
            // takes errors.
            return ((ObservableSubscribeProxy) observable.as(checkedView.bindLifecycle())).subscribe(new DeviceParamUpdater(mid, addr, param, this), new RequestCallback(this, 8));
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The erased cast means no ClassCastException; the throwable, checked or not, leaves as it
        // came.
        throw (T) thrown;
    }
}
