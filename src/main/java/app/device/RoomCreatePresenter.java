/*
 * Adds a room to a home through the Homgar service for a RoomCreateView. addRoom shows loading,
 * posts hid and roomName as a UTF-8 JSON body and binds the request to the view's lifecycle.
 * Success goes to a DeviceOperationConsumer that carries the same hid, name and index, and failure
 * goes to a RequestResultCallback.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.RoomCreateView;
import app.dispatch2.RequestResultCallback;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomCreatePresenter extends BasePresenter<RoomCreateView> {
    public final DeviceHomeDispatcher helper = new DeviceHomeDispatcher(0);

    public final Disposable addRoom(final int index, final String hid, final String roomName) {
        try {
            // Only roomName is null-checked; a null hid leaves the key out of the body, because
            // JSONObject.put with a null value removes the name.
            Intrinsics.checkNotNullParameter(roomName, "roomName");
            RoomCreateView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            HomgarClient client = ServiceGenerator.INSTANCE
                    .createHomgarService(Business.INSTANCE.getMToken());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hid", hid);
            jsonObject.put("roomName", roomName);
            String json = jsonObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            Observable observable = BaseObservableKt.configuration(client.addRoom(RequestBody.Companion.create(mediaType, json)));
            RoomCreateView view2 = this.view;
            // The view must be attached here; with none, checkNotNull throws before the request is
            // subscribed.
            Intrinsics.checkNotNull(view2);
            return ((ObservableSubscribeProxy) observable.as(view2.bindLifecycle()))
                    .subscribe(new DeviceOperationConsumer(this, hid, roomName, index, 1),
                            new RequestResultCallback(this, 21));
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
