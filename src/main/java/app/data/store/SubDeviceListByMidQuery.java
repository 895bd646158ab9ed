/*
 * Selects every SubDeviceTable row for one mid and passes the cursor to SubDeviceListReader, which
 * appends one SubDevice per row to the caller's list. The list is filled in place and not cleared
 * first, so earlier entries stay; when no rows match, it is left unchanged.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.SubDevice;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.SelectQueryBuilder;

public final class SubDeviceListByMidQuery extends Lambda implements Function1 {
   public final String mid;
   public final ArrayList<SubDevice> devices;

   public SubDeviceListByMidQuery(String mid, ArrayList<SubDevice> devices) {
      super(1);
      this.mid = mid;
      this.devices = devices;
   }

   @Override
   public final Object invoke(Object p1) {
      SQLiteDatabase database = (SQLiteDatabase)p1;
      Intrinsics.checkNotNullParameter(database, "$this$use");
      SelectQueryBuilder query = DatabaseKt.select(database, "SubDeviceTable");
      // mid is bound as a selection argument rather than written into the SQL text.
      query.whereSimple("(mid=?) ", this.mid);
      query.exec(new SubDeviceListReader(this.mid, this.devices));
      return Unit.INSTANCE;
   }
}
