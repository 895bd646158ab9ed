/*
 * Presenter for room settings: it stores a per-user, per-home, per-room device order as a JSON
 * string in preferences, and sends room updates to the server. setRoomDevices and renameRoom both
 * show loading, build a JSON body with hid and rid, post it through setRoom, and bind the
 * subscription to the view's lifecycle. They differ only in the extra field and in which consumers
 * handle success and error.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Room;

import app.device.callback.DeviceSortProps;
import app.device.mvp.RoomSettingsView;
import app.dispatch2.PresenterConsumer;
import app.text.Logger;
import app.text.PreferenceDelegate;
import app.ui.adapter.ViewUtilsKt;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public final class RoomSettingsPresenter extends BasePresenter<RoomSettingsView> {

    public final DeviceSortProps cache = new DeviceSortProps();

    public final void saveRoomSort(String json, String HID, String RID) {
        Business business = Business.INSTANCE;
        // The key combines share target, user id, home and room, so each room of each home keeps
        // its own order. For example, target T, UID 5, HID h1 and RID r2 give
        // "T-room_device_sort_5_h1_r2".
        String key = business.getSHARE_TARGET() + "-room_device_sort_" + business.getUID() + "_" + HID + "_" + RID;
        PreferenceDelegate<String> preference = new PreferenceDelegate<>(key, "");
        ViewUtilsKt.logConcatenated("json:", json, Logger.instance, "RoomSettingsModel");
        preference.setValue(DeviceSortProps.properties[0], json);
    }

    public final Disposable setRoomDevices(String HID, Room room, String devs, int kind) {
        try {
            RoomSettingsView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hid", HID);
            jsonObject.put("rid", room.getRid());
            // The devices value is put as a string, so the body carries whatever encoding the
            // caller already gave devs.
            jsonObject.put("devices", devs);
            Observable observable = BaseObservableKt.configuration(client.setRoom(RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), jsonObject.toString())));
            // On success the original arguments go to RainDelayOrRoomDevicesConsumer so it can
            // apply the change locally. Errors go to CallbackDispatcher with kind 8.
            return ((ObservableSubscribeProxy) observable.as(this.view.getLifecycleTransformer())).subscribe(new RainDelayOrRoomDevicesConsumer(this, HID, room, devs, kind), new CallbackDispatcher(this, 8));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final Disposable renameRoom(int kind, String HID, String RID, String name) {
        try {
            RoomSettingsView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("hid", HID);
            jsonObject.put("rid", RID);
            jsonObject.put("roomName", name);
            Observable observable = BaseObservableKt.configuration(client.setRoom(RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), jsonObject.toString())));
            // The new name is passed to RainDelayOrRoomNameConsumer for the local update. Failures
            // go to PresenterConsumer with kind 29.
            return ((ObservableSubscribeProxy) observable.as(this.view.getLifecycleTransformer())).subscribe(new RainDelayOrRoomNameConsumer(this, kind, HID, name, RID), new PresenterConsumer(this, 29));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
