/*
 * Builds a MainDevice from the first row of a main-device cursor, stores it in the shared
 * ObjectRef and then attaches its sub devices. Column values go into the constructor, and optional
 * text fields are applied through setters with NULL mapped to an empty string. The attribute_kv
 * and alerts columns are decoded from JSON, with recovery on parse errors. Last, the addrs JSON
 * list is passed with $mid to HomGarDBHelper.querySubDevices on the owning helper this$0, so that
 * lookup runs inside this cursor callback.
 */
package app.data.store;

import com.google.gson.reflect.TypeToken;
import com.lorrotor.homgar.bean.DeviceAttribute;
import com.lorrotor.homgar.bean.WarningTextBean;

import android.database.Cursor;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.db.HomGarDBHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

import app.ui.adapter.ViewUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class MainDeviceReader extends Lambda implements Function1 {
    public final ObjectRef $result;
    public final String $mid;
    /**
     * The owning helper, used only as the first argument of the static querySubDevices call at the
     * end.
     */
    public final HomGarDBHelper this$0;

    public MainDeviceReader(HomGarDBHelper homGarDBHelper, String str, ObjectRef objectRef) {
        super(1);
        this.$result = objectRef;
        this.$mid = str;
        this.this$0 = homGarDBHelper;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        invoke((Cursor) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "$this$exec");
        // Only the first row matters. With no row, $result keeps its prior value and no sub device
        // lookup happens.
        if (cursor.moveToNext()) {
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("addrs");
            // The addrs text is captured before the device is built because it decides, at the
            // end, whether sub devices are queried.
            String string = cursor.isNull(columnIndexOrThrow) ? null : cursor.getString(columnIndexOrThrow);
            ObjectRef objectRef = this.$result;
            // enabled falls back to 0 when NULL. customer_model and style are checked for NULL and
            // then read a second time, giving an empty string for NULL. p_code, model_code,
            // receive_channel and create_time are read with no NULL check.
            objectRef.element = new MainDevice(this.$mid, ViewUtilsKt.getStringColumn(cursor, "hid", "getString(getColumnIndex\u2026row(MainDeviceTable.HID))"), ViewUtilsKt.getStringColumn(cursor, "did", "getString(getColumnIndex\u2026row(MainDeviceTable.DID))"), ViewUtilsKt.getStringColumn(cursor, "iot_id", "getString(getColumnIndex\u2026(MainDeviceTable.IOT_ID))"), ViewUtilsKt.getStringColumn(cursor, "p_key", "getString(getColumnIndex\u2026w(MainDeviceTable.P_KEY))"), ViewUtilsKt.getStringColumn(cursor, "d_name", "getString(getColumnIndex\u2026(MainDeviceTable.D_NAME))"),
                    cursor.isNull(cursor.getColumnIndexOrThrow("mac")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("mac")), Integer.valueOf(cursor.isNull(cursor.getColumnIndexOrThrow("enabled")) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow("enabled"))), cursor.isNull(cursor.getColumnIndexOrThrow("property")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("property")), ViewUtilsKt.getStringColumn(cursor, "model", "getString(getColumnIndex\u2026w(MainDeviceTable.MODEL))"),
                    (cursor.isNull(cursor.getColumnIndexOrThrow("customer_model")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("customer_model"))) == null ? "" : cursor.getString(cursor.getColumnIndexOrThrow("customer_model")), cursor.getInt(cursor.getColumnIndexOrThrow("p_code")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("model_code")), ViewUtilsKt.getStringColumn(cursor, "name", "getString(getColumnIndex\u2026ow(MainDeviceTable.NAME))"), cursor.getInt(cursor.getColumnIndexOrThrow("receive_channel")), ViewUtilsKt.getStringColumn(cursor, "param", "getString(getColumnIndex\u2026w(MainDeviceTable.PARAM))"),
                    (cursor.isNull(cursor.getColumnIndexOrThrow("style")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("style"))) == null ? "" : cursor.getString(cursor.getColumnIndexOrThrow("style")), cursor.getLong(cursor.getColumnIndexOrThrow("create_time")), Integer.valueOf(1), new ArrayList<>());
            // Each setter block below re-reads $result.element and null-checks it. The checks pass
            // because the element was just assigned a new object. Each text column is mapped from
            // NULL to an empty string before its setter is called.
            MainDevice mainDevice = (MainDevice) this.$result.element;
            if (mainDevice != null) {
                String string2 = cursor.getString(cursor.getColumnIndexOrThrow("soft_ver"));
                if (string2 == null) {
                    string2 = "";
                }
                mainDevice.setSoftVer(string2);
            }
            MainDevice mainDevice2 = (MainDevice) this.$result.element;
            if (mainDevice2 != null) {
                String string3 = cursor.getString(cursor.getColumnIndexOrThrow("plan_json"));
                if (string3 == null) {
                    string3 = "";
                }
                mainDevice2.setPlanJson(string3);
            }
            MainDevice mainDevice3 = (MainDevice) this.$result.element;
            if (mainDevice3 != null) {
                String string4 = cursor.getString(cursor.getColumnIndexOrThrow("port_describe"));
                if (string4 == null) {
                    string4 = "";
                }
                mainDevice3.setPortDescribe(string4);
            }
            MainDevice mainDevice4 = (MainDevice) this.$result.element;
            if (mainDevice4 != null) {
                String string5 = cursor.getString(cursor.getColumnIndexOrThrow("soft_1_ver"));
                if (string5 == null) {
                    string5 = "";
                }
                mainDevice4.setSoft1Ver(string5);
            }
            MainDevice mainDevice5 = (MainDevice) this.$result.element;
            if (mainDevice5 != null) {
                // param_version goes straight through getLong with no NULL mapping.
                mainDevice5.setParamVersion(cursor.getLong(cursor.getColumnIndexOrThrow("param_version")));
            }
            MainDevice mainDevice6 = (MainDevice) this.$result.element;
            if (mainDevice6 != null) {
                String string6 = cursor.getString(cursor.getColumnIndexOrThrow("mac1"));
                if (string6 == null) {
                    string6 = "";
                }
                mainDevice6.setMac1(string6);
            }
            int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("attribute_kv");
            String string7 = cursor.isNull(columnIndexOrThrow2) ? null : cursor.getString(columnIndexOrThrow2);
            // A NULL or empty attribute_kv skips the setter entirely, so the device keeps whatever
            // attribute list its constructor gave it.
            if (!(string7 == null || string7.length() == 0)) {
                try {
                    ArrayList fromJson = (ArrayList) new Gson().fromJson(string7,
                            new TypeToken<ArrayList<DeviceAttribute>>() { }.getType());
                    MainDevice mainDevice7 = (MainDevice) this.$result.element;
                    if (mainDevice7 != null) {
                        mainDevice7.setAttributeKv(fromJson);
                    }
                } catch (IllegalStateException | JsonParseException e) {
                    e.printStackTrace();
                    MainDevice mainDevice8 = (MainDevice) this.$result.element;
                    if (mainDevice8 != null) {
                        mainDevice8.setAttributeKv(new ArrayList());
                    }
                }
            }
            int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("alerts");
            String string8 = cursor.isNull(columnIndexOrThrow3) ? null : cursor.getString(columnIndexOrThrow3);
            if (!(string8 == null || string8.length() == 0)) {
                try {
                    ArrayList fromJson2 = (ArrayList) new Gson().fromJson(string8,
                            new TypeToken<ArrayList<WarningTextBean>>() { }.getType());
                    MainDevice mainDevice9 = (MainDevice) this.$result.element;
                    if (mainDevice9 != null) {
                        // A null Gson result, for example for the text "null", throws
                        // NullPointerException here, and the catch below does not handle that
                        // exception type.
                        Intrinsics.checkNotNullExpressionValue(fromJson2, "alert");
                        mainDevice9.setAlerts(fromJson2);
                    }
                } catch (IllegalStateException | JsonParseException e2) {
                    e2.printStackTrace();
                    MainDevice mainDevice10 = (MainDevice) this.$result.element;
                    if (mainDevice10 != null) {
                        mainDevice10.setAlerts(new ArrayList());
                    }
                }
            }
            // Without addresses, the method returns here and setSubDevices is never called.
            if (string == null || string.length() == 0) {
                return;
            }
            // The addresses of the sub devices are stored as a JSON array
            Integer[] fromJson3 = (Integer[]) new Gson().fromJson(string,
                    new TypeToken<Integer[]>() { }.getType());
            HomGarDBHelper homGarDBHelper = this.this$0;
            String str = this.$mid;
            Intrinsics.checkNotNullExpressionValue(fromJson3, "ADDRs");
            // The addresses together with $mid select the sub devices, and the returned list is
            // set as the device's sub device list.
            ArrayList subDevices = HomGarDBHelper.querySubDevices(homGarDBHelper, str, fromJson3);
            MainDevice mainDevice11 = (MainDevice) this.$result.element;
            if (mainDevice11 != null) {
                mainDevice11.setSubDevices(subDevices);
            }
        }
    }
}
