/*
 * Deletes the EventTable rows for one device and user when invoked with an SQLiteDatabase, usually
 * through a helper's use block. Anko fills each {NAME} placeholder from the Pair with the same
 * key, and the call returns the number of rows deleted.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;

public final class EventByDeviceQuery extends Lambda implements Function1 {
   public final String mid;
   public final int addr;
   public final String sid;
   public final String uid;

   public EventByDeviceQuery(String mid, int addr, String sid, String uid) {
      super(1);
      this.mid = mid;
      this.addr = addr;
      this.sid = sid;
      this.uid = uid;
   }

   @Override
   public final Object invoke(Object p1) {
      SQLiteDatabase database = (SQLiteDatabase)p1;
      Intrinsics.checkNotNullParameter(database, "$this$use");
      // Rows whose sid is the empty string also match, so sid "S1" removes both the rows with sid
      // 'S1' and the rows with sid ''.
      return DatabaseKt.delete(database, "EventTable", "mid = {MID} and address = {addr} and (sid = {sid} or sid = '') and uid = {UID}", new Pair[]{new Pair("MID", this.mid), new Pair("addr", this.addr), new Pair("sid", this.sid), new Pair("UID", this.uid)});
   }
}
