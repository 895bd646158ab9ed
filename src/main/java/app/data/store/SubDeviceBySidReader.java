/*
 * Turns the first row of a sub device query into a SubDevice stored in the caller's ObjectRef,
 * then sets the fields the constructor does not take: port number, mid, address, alerts and
 * attributes. Nullable text columns map to null or to an empty string depending on the column,
 * while did and soft_ver are passed on as read. The alert and attribute_kv columns hold JSON lists
 * that Gson parses, and a parse failure yields an empty list instead of an exception.
 */
package app.data.store;

import com.google.gson.reflect.TypeToken;
import com.lorrotor.homgar.bean.DeviceAttribute;
import com.lorrotor.homgar.bean.WarningTextBean;

import android.database.Cursor;

import app.ui.adapter.ViewUtilsKt;

import com.lorrotor.homgar.bean.SubDevice;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Function1 that reads the first matching SubDeviceTable row into the result reference,
 * tagging the SubDevice with the given mid and addr.
 */
public final class SubDeviceBySidReader extends Lambda implements Function1 {
   /**
    * Shared with the caller; only element is written, and only when the cursor has a row.
    */
   public final ObjectRef<SubDevice> result;
   public final String mid;
   /**
    * Set on the device as given; the row's own address column is not read.
    */
   public final int addr;

   public SubDeviceBySidReader(int addr, String mid, ObjectRef result) {
      super(1);
      this.result = result;
      this.mid = mid;
      this.addr = addr;
   }

   @Override
   public final Object invoke(Object $this$exec) {
      Cursor cursor = (Cursor)$this$exec;
      Intrinsics.checkNotNullParameter(cursor, "$this$exec");
      // Only the first row is used; any further rows are ignored, and an empty cursor leaves
      // result.element unchanged.
      if(cursor.moveToNext()) {
         // name, func, mac, param_version, plan_json and enabled become null when the column is
         // SQL NULL, while model, customer_model, desc, param and style become "". The fixed
         // arguments ("", -1, 1 and two new empty lists) do not come from the row.
         this.result.element = new SubDevice(ViewUtilsKt.getStringColumn(cursor, "sid", "getString(getColumnIndex…hrow(SubDeviceTable.SID))"), "", -1, cursor.getString(cursor.getColumnIndexOrThrow("did")), cursor.getInt(cursor.getColumnIndexOrThrow("p_code")), cursor.getInt(cursor.getColumnIndexOrThrow("model_code")), cursor.isNull(cursor.getColumnIndexOrThrow("name"))?null:cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.isNull(cursor.getColumnIndexOrThrow("model"))?"":cursor.getString(cursor.getColumnIndexOrThrow("model")), cursor.isNull(cursor.getColumnIndexOrThrow("customer_model"))?"":cursor.getString(cursor.getColumnIndexOrThrow("customer_model")), cursor.getString(cursor.getColumnIndexOrThrow("soft_ver")), cursor.isNull(cursor.getColumnIndexOrThrow("desc"))?"":cursor.getString(cursor.getColumnIndexOrThrow("desc")), cursor.isNull(cursor.getColumnIndexOrThrow("param"))?"":cursor.getString(cursor.getColumnIndexOrThrow("param")), cursor.isNull(cursor.getColumnIndexOrThrow("style"))?"":cursor.getString(cursor.getColumnIndexOrThrow("style")), cursor.isNull(cursor.getColumnIndexOrThrow("func"))?null:cursor.getString(cursor.getColumnIndexOrThrow("func")), Integer.valueOf(1), new ArrayList<>(), cursor.isNull(cursor.getColumnIndexOrThrow("mac"))?null:cursor.getString(cursor.getColumnIndexOrThrow("mac")), cursor.isNull(cursor.getColumnIndexOrThrow("param_version"))?null:Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("param_version"))), new ArrayList<>(), cursor.isNull(cursor.getColumnIndexOrThrow("plan_json"))?null:cursor.getString(cursor.getColumnIndexOrThrow("plan_json")), cursor.isNull(cursor.getColumnIndexOrThrow("enabled"))?null:Integer.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("enabled"))));
         SubDevice device = this.result.element;
         if(device != null) {
            device.setPortNumber(cursor.getInt(cursor.getColumnIndexOrThrow("port_num")));
         }

         device = this.result.element;
         if(device != null) {
            // The mid comes from the constructor and matches the value the query filtered on.
            device.setMid(this.mid);
         }

         device = this.result.element;
         if(device != null) {
            device.setAddr(this.addr);
         }

         int index = cursor.getColumnIndexOrThrow("alert");
         String alertJson;
         if(cursor.isNull(index)) {
            alertJson = null;
         } else {
            alertJson = cursor.getString(index);
         }

         // A null or empty alert column leaves the alerts as the constructor set them; only
         // non-empty text is parsed.
         boolean empty = alertJson == null || alertJson.length() == 0;

         if(!empty) {
            try {
               // The TypeToken carries the element type, so Gson builds WarningTextBean items
               // instead of generic maps.
               ArrayList alert = (ArrayList)(new Gson()).fromJson(alertJson, new TypeToken<ArrayList<WarningTextBean>>() { }.getType());
               device = this.result.element;
               if(device != null) {
                  Intrinsics.checkNotNullExpressionValue(alert, "alert");
                  device.setAlerts(alert);
               }
            } catch (IllegalStateException | JsonParseException e) {
               e.printStackTrace();
               device = this.result.element;
               if(device != null) {
                  device.setAlerts(new ArrayList<>());
               }
            }
         }

         index = cursor.getColumnIndexOrThrow("attribute_kv");
         String attributeJson = cursor.isNull(index)?null:cursor.getString(index);
         empty = attributeJson == null || attributeJson.length() == 0;

         // Same rule as for alerts: "[]" parses to an empty list, while "" or NULL skips parsing
         // and keeps the default.
         if(!empty) {
            try {
               ArrayList attribute = (ArrayList)(new Gson()).fromJson(attributeJson, new TypeToken<ArrayList<DeviceAttribute>>() { }.getType());
               device = this.result.element;
               if(device != null) {
                  device.setAttributeKv(attribute);
               }
            } catch (IllegalStateException | JsonParseException e) {
               e.printStackTrace();
               device = this.result.element;
               if(device != null) {
                  device.setAttributeKv(new ArrayList<>());
               }
            }
         }
      }

      return Unit.INSTANCE;
   }
}
