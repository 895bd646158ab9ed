package app.device;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;

import java.util.ArrayList;

import app.data.store.LocalDataStore;
import app.device.mvp.HomeView;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped.Reason;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore.Function;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

/**
 * Two unrelated jobs share this class. apply needs the first constructor and accept needs the
 * second, because each casts target to a different type.
 */
public final class HomeUpdateTask implements Consumer, Function {

    public final Object target;

    public final long number;

    public final String source;

    /**
     * j is the number of dropped events to add. dropReason.a is the reason code stored with the
     * source.
     */
    public HomeUpdateTask(long j, Reason dropReason, String str) {
        this.source = str;
        this.target = dropReason;
        this.number = j;
    }

    public HomeUpdateTask(HomeSyncPresenter homeSyncPresenter, String hid) {
        // accept compares the home's version with this -1. The locally stored home is loaded only
        // when the reported version equals -1.
        this.number = -1L;
        this.target = homeSyncPresenter;
        this.source = hid;
    }

    @Override
    public final Object apply(Object me) {
        SQLiteDatabase sQLiteDatabase = (SQLiteDatabase) me;
        String logSource = this.source;
        StringBuilder sb = new StringBuilder();
        Reason dropReason = (Reason) this.target;
        sb.append(dropReason.a);
        sb.append("");
        String reasonCodeStr = sb.toString();
        Encoding dbHelper = SQLiteEventStore.f;
        // The reason code is bound as its decimal text both in this lookup and in the update
        // below.
        boolean booleanValue = ((Boolean) SQLiteEventStore.A(sQLiteDatabase.rawQuery("SELECT 1 FROM log_event_dropped WHERE log_source = ? AND reason = ?", new String[]{logSource, reasonCodeStr}), new TiCoreControllerPortView(4))).booleanValue();
        long j = this.number;
        // The first drop for a source and reason inserts a row. Later drops add to its count in
        // place. The long count goes into the SQL text, so 5 gives "events_dropped_count + 5",
        // while source and reason stay bound parameters.
        if (!booleanValue) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("log_source", logSource);
            contentValues.put("reason", Integer.valueOf(dropReason.a));
            contentValues.put("events_dropped_count", Long.valueOf(j));
            sQLiteDatabase.insert("log_event_dropped", null, contentValues);
        } else {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ");
            sb2.append(j);
            sb2.append(" WHERE log_source = ? AND reason = ?");
            String str2 = sb2.toString();
            StringBuilder sb3 = new StringBuilder();
            sb3.append(dropReason.a);
            sb3.append("");
            sQLiteDatabase.execSQL(str2, new String[]{logSource, sb3.toString()});
        }
        return null;
    }

    @Override
    public final void accept(Object obj) {
        HomeSyncPresenter homeSyncPresenter = (HomeSyncPresenter) this.target;
        long j = this.number;
        String HID = this.source;
        Optional<Object> it = (Optional) obj;
        Intrinsics.checkNotNullParameter(homeSyncPresenter, "this$0");
        Intrinsics.checkNotNullParameter(HID, "$HID");
        Home home = (Home) it.get();
        // A null or differing version counts as a changed home. It becomes the current home, is
        // merged into the home list, saved to the cache and passed to the view.
        if (home.getHomeVersion() == null || home.getHomeVersion().longValue() != j) {
            Business business = Business.INSTANCE;
            business.setMHome(home);
            business.updateHomeList(home);
            Home mHome = business.getMHome();
            if (mHome != null) {
                homeSyncPresenter.cache.saveHome(mHome);
            }
            HomeView homeView = (HomeView) homeSyncPresenter.view;
            if (homeView != null) {
                homeView.onHomeUpdated(home);
                return;
            }
            return;
        }
        HomeView homeView2 = (HomeView) homeSyncPresenter.view;
        if (homeView2 != null) {
            homeView2.hideLoading();
        }
        Business business2 = Business.INSTANCE;
        homeSyncPresenter.cache.getClass();
        LocalDataStore localDataStore = LocalDataStore.INSTANCE;
        String uid = business2.getUID();
        localDataStore.getClass();
        // The stored home is looked up by HID and the current UID. If none is found, no device
        // list can be read and the held list is cleared.
        business2.setMHome(LocalDataStore.getHome(HID, uid));
        ArrayList arrayList = null;
        homeSyncPresenter.cache.getClass();
        Home mHome2 = business2.getMHome();
        String HID2;
        if (mHome2 != null && (HID2 = mHome2.getHid()) != null) {
            arrayList = LocalDataStore.getDevicesByHid(HID2);
        }
        // A missing or empty stored list clears the held device list instead of replacing it.
        if (arrayList != null && !arrayList.isEmpty()) {
            business2.setDeviceList(arrayList);
        } else {
            business2.getDeviceList().clear();
        }
        HomeView homeView3 = (HomeView) homeSyncPresenter.view;
        if (homeView3 != null) {
            homeView3.onHomeLoaded();
        }
    }
}
