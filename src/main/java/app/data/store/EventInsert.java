/*
 * Stores one event in EventTable, building its fourteen column values from the event bean and from
 * Business. The sid comes through a shared reference that is read at call time, and the uid comes
 * from Business.getUID(). The DID falls back to the sub-device's DID, and the rule object is saved
 * as JSON text.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.EventBean;
import com.google.gson.Gson;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import org.jetbrains.anko.db.DatabaseKt;

public final class EventInsert extends Lambda implements Function1 {
    public final EventBean event;
    /**
     * Read when invoke runs, not when the lambda is built, so a value set into the reference in
     * between is the one stored.
     */
    public final Ref.ObjectRef<String> sid;

    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase) o;
        String did;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        // The length matches the fourteen slots filled below, at indexes 0 to 13.
        Pair[] pairs = new Pair[14];
        pairs[0] = new Pair("sid", this.sid.element);
        pairs[1] = new Pair("eid", this.event.getEid());
        pairs[2] = new Pair("uid", Business.INSTANCE.getUID());
        pairs[3] = new Pair("mid", this.event.getMid());
        pairs[4] = new Pair("address", this.event.getAddr());
        pairs[5] = new Pair("port", this.event.getPort());
        // without its own DID the event takes the one of the sub-device it came from
        if (this.event.getDID() == null || this.event.getDID().length() == 0) {
            // A null DID and an empty string both take this branch, and the sub-device is found by
            // the event's mid and address.
            did = Business.INSTANCE.getSubDeviceDID(this.event.getMid(), this.event.getAddr());
        } else {
            did = this.event.getDID();
        }
        pairs[6] = new Pair("did", did);
        pairs[7] = new Pair("device_name", this.event.getSubDeviceName());
        // Gson serializes the rule to a JSON string; a null rule becomes the text null.
        String json = new Gson().toJson(this.event.getRule());
        pairs[8] = new Pair("rule", json);
        pairs[9] = new Pair("code", this.event.getCode());
        pairs[10] = new Pair("time", this.event.getTime());
        pairs[11] = new Pair("timezone", this.event.getTimezone());
        pairs[12] = new Pair("timestamp", this.event.getTimestamp());
        pairs[13] = new Pair("param", this.event.getParam());
        // Returns the new row id, or -1 if SQLite refuses the row.
        return DatabaseKt.insert(database, "EventTable", pairs);
    }

    public EventInsert(Ref.ObjectRef<String> sid, EventBean event) {
        super(1);
        this.sid = sid;
        this.event = event;
    }
}
