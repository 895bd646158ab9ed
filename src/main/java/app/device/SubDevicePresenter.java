/*
 * Presenter that sends a sub-device's sid, mid and param to the server. setSubDevice shows
 * progress, builds a JSON request body and calls client.setSubDevice. It then subscribes through
 * the view's lifecycle binding, with a TaskDispatcher that receives the device as the success
 * handler and a PresenterResponseHandler as the error handler.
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

import app.device.mvp.SubDeviceView;
import app.dispatch2.TaskDispatcher;
import app.dispatch2.PresenterResponseHandler;
import app.helpers.AppUtils;
import app.base.BasePresenter;
import app.capture.EventQuery;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import kotlin.jvm.internal.Intrinsics;

/**
 * Presenter class for handling the sub-device updates
 */
public final class SubDevicePresenter extends BasePresenter<SubDeviceView> {

    public final EventQuery paramCache = new EventQuery(3);
    /**
     * The token is read once, when the presenter is constructed.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    public final void setSubDevice(String HID, String iotId, SubDevice device) {
        try {
            SubDeviceView subDeviceView = view;
            if (subDeviceView != null) {
                subDeviceView.showProgress();
            }

            // Each field is taken from the SubDevice as it stands at call time. A param set
            // afterwards is not sent.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", device.getSid());
            jsonObject.put("mid", device.getMid());
            jsonObject.put("param", device.getParam());

            RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                    MediaType.Companion.parse("application/json; charset=utf-8"));

            Observable observable = BaseObservableKt.configuration(client.setSubDevice(requestBody));

            // A null view is tolerated for showProgress but not here. The lifecycle binding needs
            // the view, so a detached view throws before the request is subscribed.
            SubDeviceView boundView = view;
            Intrinsics.checkNotNull(boundView);

            ((ObservableSubscribeProxy) observable.as(boundView.bindLifecycle())).subscribe(new TaskDispatcher(this, 6, device), new PresenterResponseHandler(this, 14));
        } catch (Throwable undeclared) {
            // Checked exceptions, such as a JSONException from put, are rethrown unchanged and
            // undeclared.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
