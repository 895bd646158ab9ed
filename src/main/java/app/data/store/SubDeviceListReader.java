/*
 * Converts every row of a sub device cursor into a SubDevice and appends it, in cursor order, to
 * the list given at construction. Each row is read column by column into locals before the
 * constructor call; port number, mid, address, alerts and attributes are set afterwards. Unlike
 * the single-row reader, the address comes from each row's own address column, while mid is the
 * same for all rows. Alert or attribute JSON that fails to parse becomes an empty list.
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

/**
 * Function1 that reads every SubDeviceTable row of the cursor into a SubDevice
 * tagged with the given mid and appends it to the list.
 */
public final class SubDeviceListReader extends Lambda implements Function1 {
   /**
    * Applied to every device built, since the query selected only rows for this mid.
    */
   public final String mid;
   /**
    * Owned by the caller; this reader only appends to it.
    */
   public final ArrayList<SubDevice> devices;

   public SubDeviceListReader(String mid, ArrayList<SubDevice> devices) {
      super(1);
      this.mid = mid;
      this.devices = devices;
   }

   @Override
   public final Object invoke(Object $this$exec) {
      Cursor cursor = (Cursor)$this$exec;
      Intrinsics.checkNotNullParameter(cursor, "$this$exec");

      // Moves from before the first row to past the last, and each pass builds and adds exactly
      // one device.
      while(cursor.moveToNext()) {
         String sid = ViewUtilsKt.getStringColumn(cursor, "sid", "getString(getColumnIndex…hrow(SubDeviceTable.SID))");
         // did and soft_ver are read without a null check, so an SQL NULL passes through as null.
         String did = cursor.getString(cursor.getColumnIndexOrThrow("did"));
         int pCode = cursor.getInt(cursor.getColumnIndexOrThrow("p_code"));
         int modelCode = cursor.getInt(cursor.getColumnIndexOrThrow("model_code"));
         String name = cursor.isNull(cursor.getColumnIndexOrThrow("name"))?null:cursor.getString(cursor.getColumnIndexOrThrow("name"));
         int index = cursor.getColumnIndexOrThrow("model");
         String modelValue;
         if(cursor.isNull(index)) {
            modelValue = null;
         } else {
            modelValue = cursor.getString(index);
         }

         String model;
         // A NULL model becomes "", not null; customer_model, desc, param and style below follow
         // the same rule.
         if((model = modelValue) == null) {
            model = "";
         }

         index = cursor.getColumnIndexOrThrow("customer_model");
         String customerModelValue;
         if(cursor.isNull(index)) {
            customerModelValue = null;
         } else {
            customerModelValue = cursor.getString(index);
         }

         String customerModel;
         if((customerModel = customerModelValue) == null) {
            customerModel = "";
         }

         String softVer = cursor.getString(cursor.getColumnIndexOrThrow("soft_ver"));
         index = cursor.getColumnIndexOrThrow("desc");
         String descValue;
         if(cursor.isNull(index)) {
            descValue = null;
         } else {
            descValue = cursor.getString(index);
         }

         String desc;
         if((desc = descValue) == null) {
            desc = "";
         }

         index = cursor.getColumnIndexOrThrow("param");
         String paramValue;
         if(cursor.isNull(index)) {
            paramValue = null;
         } else {
            paramValue = cursor.getString(index);
         }

         String param;
         if((param = paramValue) == null) {
            param = "";
         }

         index = cursor.getColumnIndexOrThrow("style");
         String styleValue;
         if(cursor.isNull(index)) {
            styleValue = null;
         } else {
            styleValue = cursor.getString(index);
         }

         String style;
         if((style = styleValue) == null) {
            style = "";
         }

         index = cursor.getColumnIndexOrThrow("func");
         // func, mac, param_version, plan_json and enabled keep null for SQL NULL, unlike the text
         // fields above.
         String func;
         if(cursor.isNull(index)) {
            func = null;
         } else {
            func = cursor.getString(index);
         }

         int columnIndex = cursor.getColumnIndexOrThrow("mac");
         String mac;
         if(cursor.isNull(columnIndex)) {
            mac = null;
         } else {
            mac = cursor.getString(columnIndex);
         }

         columnIndex = cursor.getColumnIndexOrThrow("param_version");
         Long paramVersion;
         if(cursor.isNull(columnIndex)) {
            paramVersion = null;
         } else {
            // getLong is called only for non-null values, so a NULL version stays null instead of
            // becoming a number.
            paramVersion = Long.valueOf(cursor.getLong(columnIndex));
         }

         columnIndex = cursor.getColumnIndexOrThrow("plan_json");
         String planJson;
         if(cursor.isNull(columnIndex)) {
            planJson = null;
         } else {
            planJson = cursor.getString(columnIndex);
         }

         columnIndex = cursor.getColumnIndexOrThrow("enabled");
         Integer enabled;
         if(cursor.isNull(columnIndex)) {
            enabled = null;
         } else {
            enabled = Integer.valueOf(cursor.getInt(columnIndex));
         }

                  // The constant arguments ("", -1, 1 and two new empty lists) are the same for
                  // every row and are not read from the cursor.
                  SubDevice subDevice = new SubDevice(sid, "", -1, did, pCode, modelCode, name, model, customerModel, softVer, desc, param, style, func, Integer.valueOf(1), new ArrayList<>(), mac, paramVersion, new ArrayList<>(), planJson, enabled);
         subDevice.setPortNumber(cursor.getInt(cursor.getColumnIndexOrThrow("port_num")));
         subDevice.setMid(this.mid);
         // Each device takes its own row's address, e.g. rows at addresses 1 and 2 yield devices
         // with addr 1 and addr 2.
         subDevice.setAddr(cursor.getInt(cursor.getColumnIndexOrThrow("address")));
         columnIndex = cursor.getColumnIndexOrThrow("alert");
         String alert;
         if(cursor.isNull(columnIndex)) {
            alert = null;
         } else {
            alert = cursor.getString(columnIndex);
         }

         // Null or empty alert text skips parsing and leaves the constructor's alerts in place.
         boolean empty = alert == null || alert.length() == 0;

         boolean attributeEmpty;
         if(!empty) {
            try {
               // Gson uses the TypeToken's type to build WarningTextBean elements.
               ArrayList alerts = (ArrayList)(new Gson()).fromJson(alert, new TypeToken<ArrayList<WarningTextBean>>() { }.getType());
               Intrinsics.checkNotNullExpressionValue(alerts, "alert");
               subDevice.setAlerts(alerts);
            } catch (IllegalStateException | JsonParseException e) {
               e.printStackTrace();
               subDevice.setAlerts(new ArrayList<>());
            }
         }

         columnIndex = cursor.getColumnIndexOrThrow("attribute_kv");
         String attribute;
         if(cursor.isNull(columnIndex)) {
            attribute = null;
         } else {
            attribute = cursor.getString(columnIndex);
         }

         // Same rule as for the alert column: "" or NULL keeps the default, while "[]" sets an
         // empty list.
         attributeEmpty = attribute == null || attribute.length() == 0;

         if(!attributeEmpty) {
            try {
               subDevice.setAttributeKv((ArrayList)(new Gson()).fromJson(attribute, new TypeToken<ArrayList<DeviceAttribute>>() { }.getType()));
            } catch (IllegalStateException | JsonParseException e) {
               e.printStackTrace();
               subDevice.setAttributeKv(new ArrayList<>());
            }
         }

         // The device is added only after all its fields are set, so the list never holds a
         // half-filled device.
         this.devices.add(subDevice);
      }

      return Unit.INSTANCE;
   }
}
