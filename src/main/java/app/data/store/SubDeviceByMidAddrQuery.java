/*
 * Looks up the SubDeviceTable row for one mid and address and passes the cursor to
 * SubDeviceBySidReader, which stores the first match in the shared ObjectRef. The caller reads
 * result.element after the use block; when no row matches, it is left unchanged.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.SubDevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.SelectQueryBuilder;

public final class SubDeviceByMidAddrQuery extends Lambda implements Function1 {
   public final String mid;
   public final int address;
   public final ObjectRef<SubDevice> result;

   /**
    * Takes address before mid, and passes them to the reader in that same order.
    */
   public SubDeviceByMidAddrQuery(int address, String mid, ObjectRef result) {
      super(1);
      this.mid = mid;
      this.address = address;
      this.result = result;
   }

   @Override
   public final Object invoke(Object p1) {
      SQLiteDatabase database = (SQLiteDatabase)p1;
      Intrinsics.checkNotNullParameter(database, "$this$use");
      SelectQueryBuilder query = DatabaseKt.select(database, "SubDeviceTable");
      // whereSimple binds its arguments as strings, so the int address is converted first, e.g. 5
      // becomes "5".
      query.whereSimple("(mid=?) and (address=?)", this.mid, String.valueOf(this.address));
      query.exec(new SubDeviceBySidReader(this.address, this.mid, this.result));
      return Unit.INSTANCE;
   }
}
