/*
 * Creates a home on the Homgar service and, once one exists, checks the device timezone before
 * telling the HomeCreateCallback view. createHome posts the home name, the chosen zone and two
 * localized default room names, and routes the result to dispatching callbacks bound to the view's
 * lifecycle. reportTimezoneMismatch looks up the device's default timezone ID in LocalDataStore. A
 * hit with an attached view finishes at once with onHomeCreated. Otherwise the ID is first
 * reported to the service, and the success and error consumers, which both receive the home, carry
 * on from there.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.Timezone;

import java.util.TimeZone;

import app.device.mvp.HomeCreateCallback;
import app.dispatch2.RequestCallback;
import app.dispatch2.DispatchingCallback;
import app.dispatch2.SuccessConsumer;
import app.dispatch2.TaskDispatcher;
import app.data.store.LocalDataStore;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeCreatePresenter extends BasePresenter<HomeCreateCallback> {
    public final Disposable createHome(final String homeName, final Timezone timezone) {
        try {
            Intrinsics.checkNotNullParameter(homeName, "homeName");
            HomeCreateCallback view = this.view;
            if (view != null) {
                view.showLoading();
            }
            HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            // The rooms array always holds two entries in this order: the localized living-room
            // name, then the localized default garden name.
            TextManager.TextLookup lookup1 = TextManager.lookup;
            StringKey key = StringKey.CREATE_ROOM_LIVING_ROOM;
            lookup1.getClass();
            String text = TextManager.TextLookup.getText(key);
            String defaultGarden = TextManager.TextLookup.getText(StringKey.ROOM_MANAGEMENT_DEFAULT_GARDEN_NAME);
            JSONArray roomArray = new JSONArray();
            roomArray.put(text);
            roomArray.put(defaultGarden);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("homeName", homeName);
            // timezone is not null-checked; a null value fails here with NullPointerException
            // after the loading indicator was already requested.
            jsonObject.put("zoneName", timezone.getZone());
            jsonObject.put("rooms", roomArray);
            String json = jsonObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            Observable observable = BaseObservableKt.configuration(
                    client.createHome(RequestBody.Companion.create(mediaType, json)));
            HomeCreateCallback view2 = this.view;
            Intrinsics.checkNotNull(view2);
            // Requires an attached view for bindLifecycle; the returned Disposable is also tied to
            // that lifecycle.
            return ((ObservableSubscribeProxy) observable.as(view2.bindLifecycle()))
                    .subscribe(new DispatchingCallback(this, 18), new RequestCallback(this, 11));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final void reportTimezoneMismatch(final Home home) throws JSONException {
        Intrinsics.checkNotNullParameter(home, "home");
        String id = TimeZone.getDefault().getID();
        Intrinsics.checkNotNullExpressionValue(id, "tz.id");
        // Example: if the default ID is found in LocalDataStore and a view is attached, loading is
        // hidden and onHomeCreated runs without any request. If the ID is not found, or no view is
        // attached, the report below is sent.
        if (LocalDataStore.getTimezone(id) != null) {
            HomeCreateCallback view = this.view;
            if (view != null) {
                view.hideLoading();
            }
            HomeCreateCallback callback = this.view;
            if (callback != null) {
                callback.onHomeCreated(home);
                return;
            }
        }
        HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appCode", "1");
        // The description text ends with the unmatched timezone ID, so the report names the zone
        // that failed the lookup.
        jsonObject.put("desc", "用户手机时区与平台时区数据无法成功匹配,异常时区:" + id);
        jsonObject.put("type", 1);
        String json = jsonObject.toString();
        Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
        MediaType mediaType = MediaType.Companion.parse(
                "application/json; charset=utf-8");
        Observable observable = BaseObservableKt.configuration(
                client.reportException(RequestBody.Companion.create(mediaType, json)));
        HomeCreateCallback view2 = this.view;
        // On this path a view must be attached; with none, checkNotNull throws before the report
        // is subscribed.
        Intrinsics.checkNotNull(view2);
        ((ObservableSubscribeProxy) observable.as(view2.bindLifecycle()))
                .subscribe(new SuccessConsumer(this, 5, home),
                        new TaskDispatcher(this, 5, home));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        throw (E) throwable;
    }
}
