/*
 * Deletes the MainDeviceTable rows whose mid equals the held device's mid, and returns Anko's
 * deleted row count. The device is read only for its mid, and only when invoked.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.MainDevice;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;

public final class MainDeviceByMidDelete extends Lambda implements Function1 {
   public final MainDevice device;

   public MainDeviceByMidDelete(MainDevice device) {
      super(1);
      this.device = device;
   }

   @Override
   public final Object invoke(Object p1) {
      SQLiteDatabase database = (SQLiteDatabase)p1;
      Intrinsics.checkNotNullParameter(database, "$this$use");
      // getMid runs at invoke time, so if the device's mid changed after construction, the new mid
      // is the one used.
      return DatabaseKt.delete(database, "MainDeviceTable", "mid = {MID}", new Pair[]{new Pair("MID", this.device.getMid())});
   }
}
