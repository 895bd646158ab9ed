/*
 * Stores a list of NetTimezone values as the rows of TimezoneTable, which the other time zone
 * queries in this package read back. The caller supplies the list, and this code only reads it.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.NetTimezone;

import java.util.ArrayList;

import app.database.query.DbTableHelper;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TimezoneWriter extends Lambda implements Function1 {
    public final ArrayList<NetTimezone> $timezones;

    public TimezoneWriter(ArrayList<NetTimezone> arrayList) {
        super(1);
        this.$timezones = arrayList;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((SQLiteDatabase) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(SQLiteDatabase sQLiteDatabase) {
        Intrinsics.checkNotNullParameter(sQLiteDatabase, "$this$use");
        // Replaces the whole table with the given zones
        DbTableHelper.deleteRows(sQLiteDatabase, "TimezoneTable", "");
        // One row is inserted per entry, in list order, with country_code and zone_name. Duplicate
        // entries are inserted as they come, and an empty list inserts nothing.
        for (NetTimezone netTimezone : this.$timezones) {
            DbTableHelper.insertRow(sQLiteDatabase, "TimezoneTable", new Pair("country_code", netTimezone.getCountry()), new Pair("zone_name", netTimezone.getZone()));
        }
    }
}
