/*
 * Removes one home of a user and then the devices stored under it, given an SQLiteDatabase through
 * a use block. The HomeInfoTable row matching both hid and uid is deleted first. The helper's
 * queryMainDevices then lists the home's main devices, and for each one its sub devices, its
 * MainDeviceTable row and its event list are removed in that order. The result is Unit, not a row
 * count.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.db.HomGarDBHelper;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.anko.db.DatabaseKt;

public final class HomeInfoCleanup extends Lambda implements Function1 {
   public final String hid;
   public final String uid;
   public final HomGarDBHelper dbHelper;

   public HomeInfoCleanup(String hid, String uid, HomGarDBHelper homDao) {
      super(1);
      this.hid = hid;
      this.uid = uid;
      this.dbHelper = homDao;
   }

   @Override
   public final Object invoke(Object p1) {
      SQLiteDatabase database = (SQLiteDatabase)p1;
      Intrinsics.checkNotNullParameter(database, "$this$use");
      // Only the row matching both keys is deleted; other homes of the same uid stay.
      DatabaseKt.delete(database, "HomeInfoTable", "hid = {HID} and uid = {UID}", new Pair[]{new Pair("HID", this.hid), new Pair("UID", this.uid)});
      HomGarDBHelper dao = this.dbHelper;
      String hid = this.hid;
      // Calling getClass throws a NullPointerException at this point if the helper field is null.
      dao.getClass();
      Intrinsics.checkNotNullParameter(hid, "hid");
      ArrayList<MainDevice> devices = dao.queryMainDevices(hid);
      if (!devices.isEmpty()) {
         for (MainDevice device : devices) {
            Collection subDevices = device.getSubDevices();
            // Sub device rows are deleted only when the loaded device lists some; a null or empty
            // list skips the call.
            if (subDevices != null && !subDevices.isEmpty()) {
               dao.deleteSubDevices(device.getMid());
            }
            dao.helper.use(new MainDeviceByMidDelete(device));
            // Event rows are removed for the UID held by Business.INSTANCE, not for the uid field.
            dao.deleteEventList(device.getMid(), Business.INSTANCE.getUID());
         }
      }

      return Unit.INSTANCE;
   }
}
