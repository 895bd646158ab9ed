/*
 * Stores a full Home record in HomeInfoTable. Most of the sixteen columns copy one getter of the
 * home. The uid comes from Business rather than from the home, and the room list is saved as Gson
 * JSON. The row id from the insert is the function's result.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.google.gson.Gson;

import java.util.Collection;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;

public final class HomeInfoInsert extends Lambda implements Function1 {
    public final Home home;

    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase) o;
        String rooms;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // Sixteen slots, at indexes 0 to 15, one for each column written below.
        Pair[] pairs = new Pair[16];
        pairs[0] = new Pair("hid", this.home.getHid());
        pairs[1] = new Pair("uid", Business.INSTANCE.getUID());
        pairs[2] = new Pair("param_ver", this.home.getHomeVersion());
        pairs[3] = new Pair("home_name", this.home.getHomeName());
        pairs[4] = new Pair("owner", this.home.getOwner());
        pairs[5] = new Pair("right_code", this.home.getRightCode());
        pairs[6] = new Pair("timezone", this.home.getZoneName());
        pairs[7] = new Pair("tz_min", this.home.getZoneOffset());
        pairs[8] = new Pair("dst_time", this.home.getZoneDst());
        pairs[9] = new Pair("latitude", this.home.getLat());
        pairs[10] = new Pair("longitude", this.home.getLon());
        pairs[11] = new Pair("address", this.home.getAddress());
        pairs[12] = new Pair("unit", this.home.getUnit());
        pairs[13] = new Pair("currency", this.home.getCurrency());
        Collection roomList = this.home.getRooms();
        // A null or empty room list is saved as an empty string instead of JSON, so the column
        // holds either "" or a JSON array. For example, no rooms gives "", while one room gives a
        // one-element array.
        if (roomList == null || roomList.isEmpty()) {
            rooms = "";
        } else {
            rooms = new Gson().toJson(this.home.getRooms());
        }
        pairs[14] = new Pair("rooms", rooms);
        pairs[15] = new Pair("info_param", this.home.getInfoParam());
        return DatabaseKt.insert(database, "HomeInfoTable", pairs);
    }

    public HomeInfoInsert(Home home) {
        super(1);
        this.home = home;
    }
}
