/*
 * Deletes every HomeInfoTable row for one uid when invoked with an SQLiteDatabase, and returns the
 * count from Anko's delete; the uid is bound through the {UID} placeholder.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;

public final class HomeInfoByUidDelete extends Lambda implements Function1 {
   public final String uid;

   public HomeInfoByUidDelete(String uid) {
      super(1);
      this.uid = uid;
   }

   @Override
   public final Object invoke(Object p1) {
      SQLiteDatabase database = (SQLiteDatabase)p1;
      Intrinsics.checkNotNullParameter(database, "$this$use");
      // No hid is matched here, so every home row stored for the uid is removed.
      return DatabaseKt.delete(database, "HomeInfoTable", "uid = {UID}", new Pair[]{new Pair("UID", this.uid)});
   }
}
