/*
 * Deletes the SubDeviceTable rows whose mid, address and sid all match the values given at
 * construction, and invoke returns the deleted-row count.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.DatabaseKt;

public final class SubDeviceLookup extends Lambda implements Function1 {
    public final String mid;
    public final int address;
    public final String sid;
    
    public SubDeviceLookup(String mid, int address, String sid) {
        super(1);
        this.mid = mid;
        this.address = address;
        this.sid = sid;
    }
    
    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase)o;
        // Each {name} placeholder in the where clause is filled from the pair with that key, so
        // the keys must match the placeholder names exactly.
        return DatabaseKt.delete(database, "SubDeviceTable", "mid = {mid} and address = {addr} and sid = {sid}", new Pair[]{new Pair("mid", this.mid), new Pair("addr", Integer.valueOf(this.address)), new Pair("sid", this.sid)});
    }
}
