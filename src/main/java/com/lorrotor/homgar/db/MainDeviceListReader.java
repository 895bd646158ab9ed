/*
 * Turns each row of a main-device cursor into a MainDevice and appends it to a caller-supplied
 * list, as a one-argument callback that the helper passes a positioned Cursor. Each row's columns
 * are read one by one, with nullable text columns normalised to empty strings or defaults before
 * being placed on the device. Three JSON columns are decoded with Gson: attribute_kv and alerts
 * into lists, and addrs into an Integer array. The helper then uses that array with the device's
 * mid to fetch the sub-devices. The list is shared with the caller, who reads it after the
 * callback returns.
 */
package com.lorrotor.homgar.db;

import com.google.gson.reflect.TypeToken;
import com.lorrotor.homgar.bean.DeviceAttribute;
import com.lorrotor.homgar.bean.WarningTextBean;

import android.database.Cursor;

import com.lorrotor.homgar.bean.MainDevice;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.ui.adapter.ViewUtilsKt;

// Reads every main device row of the cursor into the list, resolving sub-devices from the stored addresses.
public final class MainDeviceListReader extends Lambda implements Function1 {
    /**
     * The same value is given to every device as its second constructor argument, whatever the row
     * holds.
     */
    public final String $hid;
    public final ArrayList<MainDevice> $list;
    /**
     * The owning helper, needed only to resolve sub-devices through querySubDevices.
     */
    public final HomGarDBHelper this$0;

    public MainDeviceListReader(HomGarDBHelper helper, String str, ArrayList arrayList) {
        // Arity 1 matches Function1: the single argument is the cursor.
        super(1);
        $hid = str;
        this$0 = helper;
        $list = arrayList;
    }

    @Override
    public final Object invoke(Object obj) {
        Cursor cursor = (Cursor) obj;
        // Fails fast on a null cursor before any row is touched.
        Intrinsics.checkNotNullParameter(cursor, "$this$exec");
        // Iteration starts from the cursor's current position, so rows already passed by the
        // caller are skipped; every remaining row yields exactly one device.
        while (cursor.moveToNext()) {
            int addrsIndex = cursor.getColumnIndexOrThrow("addrs");
            String addrs = cursor.isNull(addrsIndex) ? null : cursor.getString(addrsIndex);
            String mid = ViewUtilsKt.getStringColumn(cursor, "mid", "getString(getColumnIndex…row(MainDeviceTable.MID))");
            String did = ViewUtilsKt.getStringColumn(cursor, "did", "getString(getColumnIndex…row(MainDeviceTable.DID))");
            String iotId = ViewUtilsKt.getStringColumn(cursor, "iot_id", "getString(getColumnIndex…(MainDeviceTable.IOT_ID))");
            String pKey = ViewUtilsKt.getStringColumn(cursor, "p_key", "getString(getColumnIndex…w(MainDeviceTable.P_KEY))");
            String dName = ViewUtilsKt.getStringColumn(cursor, "d_name", "getString(getColumnIndex…(MainDeviceTable.D_NAME))");
            String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
            int enabledIndex = cursor.getColumnIndexOrThrow("enabled");
            Integer enabled = cursor.isNull(enabledIndex) ? null : Integer.valueOf(cursor.getInt(enabledIndex));
            int propertyIndex = cursor.getColumnIndexOrThrow("property");
            String property = cursor.isNull(propertyIndex) ? null : cursor.getString(propertyIndex);
            String model = ViewUtilsKt.getStringColumn(cursor, "model", "getString(getColumnIndex…w(MainDeviceTable.MODEL))");
            int customerIndex = cursor.getColumnIndexOrThrow("customer_model");
            String customerModel = cursor.isNull(customerIndex) ? null : cursor.getString(customerIndex);
            // A NULL customer_model becomes "", so MainDevice never receives null here; style
            // below is handled the same way.
            String customer = customerModel == null ? "" : customerModel;
            int pCode = cursor.getInt(cursor.getColumnIndexOrThrow("p_code"));
            int modelCode = cursor.getInt(cursor.getColumnIndexOrThrow("model_code"));
            String name = ViewUtilsKt.getStringColumn(cursor, "name", "getString(getColumnIndex…ow(MainDeviceTable.NAME))");
            int receiveChannel = cursor.getInt(cursor.getColumnIndexOrThrow("receive_channel"));
            String param = ViewUtilsKt.getStringColumn(cursor, "param", "getString(getColumnIndex…w(MainDeviceTable.PARAM))");
            int styleIndex = cursor.getColumnIndexOrThrow("style");
            String styleValue = cursor.isNull(styleIndex) ? null : cursor.getString(styleIndex);
            String style = styleValue == null ? "" : styleValue;
            long createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
            // A NULL enabled column becomes 0, e.g. NULL gives 0 and 1 stays 1; the sub-device
            // list starts empty and is replaced only if addrs is present.
            MainDevice md = new MainDevice(mid, $hid, did, iotId, pKey, dName, mac, Integer.valueOf(enabled == null ? 0 : enabled.intValue()), property, model, customer, pCode, modelCode, name, receiveChannel, param, style, createTime, Integer.valueOf(1), new java.util.ArrayList<>());
            String softVer = cursor.getString(cursor.getColumnIndexOrThrow("soft_ver"));
            // soft_ver, plan_json, port_describe, soft_1_ver and mac1 are each normalised from
            // null to "" before their setter runs.
            if (softVer == null) {
                softVer = "";
            }
            md.setSoftVer(softVer);
            String planJson = cursor.getString(cursor.getColumnIndexOrThrow("plan_json"));
            if (planJson == null) {
                planJson = "";
            }
            md.setPlanJson(planJson);
            String portDescribe = cursor.getString(cursor.getColumnIndexOrThrow("port_describe"));
            if (portDescribe == null) {
                portDescribe = "";
            }
            md.setPortDescribe(portDescribe);
            String soft1Ver = cursor.getString(cursor.getColumnIndexOrThrow("soft_1_ver"));
            if (soft1Ver == null) {
                soft1Ver = "";
            }
            md.setSoft1Ver(soft1Ver);
            md.setParamVersion(cursor.getLong(cursor.getColumnIndexOrThrow("param_version")));
            String mac1 = cursor.getString(cursor.getColumnIndexOrThrow("mac1"));
            if (mac1 == null) {
                mac1 = "";
            }
            md.setMac1(mac1);
            int attributeIndex = cursor.getColumnIndexOrThrow("attribute_kv");
            String attribute = cursor.isNull(attributeIndex) ? null : cursor.getString(attributeIndex);
            // A null or empty column leaves attributeKv as the constructor set it. A parse failure
            // resets it to an empty list.
            if (!(attribute == null || attribute.length() == 0)) {
                try {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds DeviceAttribute objects rather than untyped maps.
                    Object attributes = new Gson().fromJson(attribute, new TypeToken<ArrayList<DeviceAttribute>>() { }.getType());
                    md.setAttributeKv((ArrayList) attributes);
                } catch (IllegalStateException | JsonParseException e) {
                    e.printStackTrace();
                    md.setAttributeKv(new ArrayList<>());
                }
            }
            int alertsIndex = cursor.getColumnIndexOrThrow("alerts");
            String alarm = cursor.isNull(alertsIndex) ? null : cursor.getString(alertsIndex);
            // Same handling as attribute_kv: null or empty leaves alerts untouched, and a parse
            // failure falls back to an empty list.
            if (!(alarm == null || alarm.length() == 0)) {
                try {
                    Object alerts = new Gson().fromJson(alarm, new TypeToken<ArrayList<WarningTextBean>>() { }.getType());
                    // Gson returns null for the JSON literal null, and this check rejects that
                    // result with an exception.
                    Intrinsics.checkNotNullExpressionValue(alerts, "alert");
                    md.setAlerts((ArrayList) alerts);
                } catch (IllegalStateException | JsonParseException e) {
                    e.printStackTrace();
                    md.setAlerts(new ArrayList<>());
                }
            }
            if (!(addrs == null || addrs.length() == 0)) {
                // The array is expected as a JSON integer array, e.g. "[3,7]" gives {3, 7}. No
                // catch surrounds this parse, so malformed text ends the loop with an exception,
                // and rows added before it stay in the list.
                Integer[] addrArray = (Integer[]) new Gson().fromJson(addrs, new TypeToken<Integer[]>() { }.getType());
                Intrinsics.checkNotNullExpressionValue(addrArray, "ADDRs");
                // Sub-devices are looked up by this device's mid together with the decoded
                // addresses, replacing the empty list set at construction.
                md.setSubDevices(HomGarDBHelper.querySubDevices(this$0, md.getMid(), addrArray));
            }
            // Added only after every field is set, so the list keeps cursor order and never holds
            // a half-built device.
            $list.add(md);
        }
        // Results go out only through $list; Unit just satisfies the Function1 return type.
        return Unit.INSTANCE;
    }
}
