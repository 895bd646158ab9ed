/*
 * Reads at most 100 rows of the BleDeviceEvent table, with no filter or ordering, into a list the
 * caller supplies and reads after invoke has run against an open SQLiteDatabase.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.BleDeviceEventBean;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.SelectQueryBuilder;
import org.jetbrains.anko.db.DatabaseKt;

public final class BleDeviceEventQuery extends Lambda implements Function1 {
    public final ArrayList<BleDeviceEventBean> events;
    public final int limit;
    
    public BleDeviceEventQuery(ArrayList events) {
        super(1);
        this.events = events;
        this.limit = 100;
    }
    
    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase)o;
        SelectQueryBuilder select = DatabaseKt.select(database, "BleDeviceEvent");
        select.limit(this.limit);
        // The reader appends to this same list, so any entries already in it are kept and the new
        // rows follow them.
        select.exec(new BleDeviceEventReader(this.events));
        return Unit.INSTANCE;
    }
}
