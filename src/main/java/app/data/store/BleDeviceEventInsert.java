/*
 * Writes one BLE device event into the BleDeviceEvent table as a one-argument function run against
 * an open SQLiteDatabase. Each getter of the bean fills one column, and the insert's result
 * becomes the function's result.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.BleDeviceEventBean;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;

public final class BleDeviceEventInsert extends Lambda implements Function1 {
    public final BleDeviceEventBean event;

    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase) o;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        return DatabaseKt.insert(database, "BleDeviceEvent", new Pair("eno", this.event.getENo()), new Pair("hid", this.event.getHid()), new Pair("mid", this.event.getMid()), new Pair("did", this.event.getDid()), new Pair("sid", this.event.getSid()), new Pair("address", this.event.getAddress()), new Pair("event_code", this.event.getEventCode()), new Pair("event_time", this.event.getTime()), new Pair("event_port", this.event.getPort()), new Pair("event_param", this.event.getParam()));
    }

    public BleDeviceEventInsert(BleDeviceEventBean event) {
        super(1);
        this.event = event;
    }
}
