/*
 * Sends device-add requests to the Homgar service for a DeviceAddView: cancelAddDevice posts a
 * device id to cancel an add, and renameDevice posts a new name together with a mid. Each call
 * shows loading first, builds a small JSON body sent as a UTF-8 application/json RequestBody, and
 * wraps the call with BaseObservableKt.configuration. Success and error go to callback objects
 * that receive this presenter. A JSONException from building the body is rethrown unchecked
 * through sneakyThrow.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.DeviceAddView;
import app.dispatch2.RequestCallback;
import app.dispatch2.DispatchingCallback;
import app.dispatch2.RenameErrorCallback;
import app.capture.EventQuery;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import observer.CallbackObserver;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceAddPresenter extends BasePresenter<DeviceAddView> {
    /**
     * Built once when the presenter is created, so it carries the token Business held at that
     * moment; renameDevice instead builds a fresh client on every call.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    public final void cancelAddDevice(final String did) {
        try {
            Intrinsics.checkNotNullParameter(did, "did");
            DeviceAddView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("did", did);
            String json = jsonObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            Observable observable = BaseObservableKt.configuration(this.client.cancelAddDevice(RequestBody.Companion.create(json, mediaType)));
            DispatchingCallback successCallback = new DispatchingCallback(this, 13);
            RequestCallback errorCallback = new RequestCallback(this, 6);
            // Dereferences observable, so a null result from configuration fails here with
            // NullPointerException before any subscription.
            observable.getClass();
            // Subscribed directly instead of through bindLifecycle, so nothing here ties this
            // request to the view's lifecycle and no Disposable is returned.
            observable.subscribe(new CallbackObserver<>(successCallback, errorCallback));
        } catch (JSONException e) {
            // sneakyThrow throws by itself; the outer throw only lets the compiler treat this
            // branch as ending.
            throw sneakyThrow(e);
        }
    }

    public final Disposable renameDevice(final String mid, final String iotId, final String name) {
        try {
            // Only mid and name go into the body; iotId is not sent and is passed only to the
            // error callback.
            CommonUtils.checkNotNullPairs(mid, "MID", iotId, "iotId", name, "name");
            HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            final EventQuery holder = new EventQuery(2);
            DeviceAddView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mid", mid);
            jsonObject.put("name", name);
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            String json = jsonObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            Observable observable = BaseObservableKt.configuration(client.setDevice(RequestBody.Companion.create(mediaType, json)));
            DeviceAddView view2 = this.view;
            // The view must still be attached here because the request is bound to its lifecycle;
            // with no view, checkNotNull throws before the request is subscribed.
            Intrinsics.checkNotNull(view2);
            ObservableSubscribeProxy compose = (ObservableSubscribeProxy) observable.as(view2.bindLifecycle());
            HomeRenameConsumer renameSuccessConsumer = new HomeRenameConsumer(this, mid, name, holder);
            RenameErrorCallback renameErrorCallback = new RenameErrorCallback(
                    this, mid, iotId, name, 2);
            return compose.subscribe(renameSuccessConsumer, renameErrorCallback);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        throw (E) throwable;
    }
}
