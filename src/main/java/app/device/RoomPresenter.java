/*
 * Manages rooms for a RoomManagementView by deleting a room through the HomGar HTTP service and by
 * storing the user's room order locally. deleteRoom shows a loading indicator and posts the home
 * and room IDs as JSON. It passes the result to RoomDeleteHandler or RequestCallback, with the
 * subscription bound to the view's lifecycle. saveRoomSort keeps only the room IDs, in list order,
 * as a JSON array under a key specific to the share target, user and home.
 */
package app.device;

import app.device.callback.RoomSortProps;
import app.device.mvp.RoomManagementView;
import app.dispatch2.RequestCallback;
import app.text.PreferenceDelegate;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Room;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Iterator;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BasePresenter;
import app.base.BaseView;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class RoomPresenter extends BasePresenter<RoomManagementView> {
    public final RoomSortProps sortStore = new RoomSortProps();

    /**
     * The view must be attached: showLoading tolerates a null view, but checkNotNull below throws
     * before any subscription is made.
     */
    public final void deleteRoom(int i, int i2, String HID, String RID) {
        try {
            Intrinsics.checkNotNullParameter(RID, "RID");
            BaseView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            // A new service is built on each call from the token current at that moment.
            HomgarClient createHomgarService = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("hid", HID);
            jSONObject.put("rid", RID);
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            String json = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            Observable configuration = BaseObservableKt.configuration(createHomgarService.deleteRoom(companion.create(mediaType, json)));
            BaseView view2 = this.view;
            Intrinsics.checkNotNull(view2);
            ((ObservableSubscribeProxy) configuration.as(view2.bindLifecycle())).subscribe(new RoomDeleteHandler(this, i2, RID, i), new RequestCallback(this, 25));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void saveRoomSort(String HID, ArrayList roomList) {
        Intrinsics.checkNotNullParameter(roomList, "roomList");
        Business business = Business.INSTANCE;
        // For example, share target S, UID 7 and HID h1 give the key S-room_sort_7_h1, so each
        // user and home keeps its own order.
        String key = business.getSHARE_TARGET() + "-room_sort_" + business.getUID() + "_" + HID;
        PreferenceDelegate preferenceDelegate = new PreferenceDelegate(key, "");
        ArrayList arrayList = new ArrayList();
        Iterator it = roomList.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "roomList.iterator()");
        // The list order is kept; an empty roomList stores the JSON text [] rather than leaving
        // the old value.
        while (it.hasNext()) {
            arrayList.add(((Room) it.next()).getRid());
        }
        String json = new Gson().toJson(arrayList);
        Intrinsics.checkNotNullExpressionValue(json, "Gson().toJson(RIDs)");
        preferenceDelegate.setValue(RoomSortProps.properties[0], json);
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
