/*
 * Deletes the EventTable rows for a mid and uid whose address is not zero, and returns the deleted
 * row count from Anko's delete when invoked with an SQLiteDatabase.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;

public final class EventByMidUidQuery extends Lambda implements Function1 {
   public final String mid;
   public final String uid;

   public EventByMidUidQuery(String mid, String uid) {
      super(1);
      this.mid = mid;
      this.uid = uid;
   }

   @Override
   public final Object invoke(Object p1) {
      SQLiteDatabase database = (SQLiteDatabase)p1;
      Intrinsics.checkNotNullParameter(database, "$this$use");
      // Rows at address 0 are kept: for a mid with rows at addresses 0 and 3, only the address 3
      // row is deleted.
      return DatabaseKt.delete(database, "EventTable", "mid = {MID} and uid = {UID} and address != 0", new Pair[]{new Pair("MID", this.mid), new Pair("UID", this.uid)});
   }
}
