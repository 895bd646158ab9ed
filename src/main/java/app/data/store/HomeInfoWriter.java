/*
 * Copies a Home's settings into its existing HomeInfoTable row, the one keyed by the home's hid
 * and the uid that Business reports. Fourteen columns are set in one update, with the room list
 * stored as JSON text, and invoke returns the count of rows changed. No row is inserted, so a home
 * without a stored row yields 0.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.google.gson.Gson;

import java.util.Collection;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.UpdateQueryBuilder;
import org.jetbrains.anko.db.DatabaseKt;

public final class HomeInfoWriter extends Lambda implements Function1 {
    public final Home home;
    
    public HomeInfoWriter(Home home) {
        super(1);
        this.home = home;
    }
    
    @Override
    public final Object invoke(Object o) {
        String rooms;
        SQLiteDatabase database = (SQLiteDatabase)o;
        Pair[] values = new Pair[14];
        values[0] = new Pair<>("param_ver", this.home.getHomeVersion());
        values[1] = new Pair<>("home_name", this.home.getHomeName());
        values[2] = new Pair<>("owner", this.home.getOwner());
        values[3] = new Pair<>("right_code", this.home.getRightCode());
        values[4] = new Pair<>("timezone", this.home.getZoneName());
        values[5] = new Pair<>("tz_min", this.home.getZoneOffset());
        values[6] = new Pair<>("dst_time", this.home.getZoneDst());
        values[7] = new Pair<>("latitude", this.home.getLat());
        values[8] = new Pair<>("longitude", this.home.getLon());
        String address = this.home.getAddress();
        values[9] = new Pair<>("address", address);
        values[10] = new Pair<>("unit", this.home.getUnit());
        values[11] = new Pair<>("currency", this.home.getCurrency());
        Collection roomList = this.home.getRooms();
        // A null or empty room list stores an empty string rather than Gson's "[]"; for example
        // zero rooms gives "" while one room gives a one-element JSON array.
        int noRooms = (roomList == null || roomList.isEmpty()) ? 1 : 0;
        if (noRooms != 0) {
            rooms = "";
        } else {
            rooms = new Gson().toJson(this.home.getRooms());
        }
        values[12] = new Pair<>("rooms", rooms);
        values[13] = new Pair<>("info_param", this.home.getInfoParam());
        UpdateQueryBuilder query = DatabaseKt.update(database, "HomeInfoTable", values);
        // Both conditions must match, so a row for the same hid saved under another uid is left
        // untouched.
        query.whereSimple("(hid=?) and (uid=?)", this.home.getHid(), Business.INSTANCE.getUID());
        return query.exec();
    }
}
