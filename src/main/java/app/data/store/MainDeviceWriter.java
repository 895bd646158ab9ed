/*
 * Stores a main device and its sub devices. It serializes the alert, attribute and address
 * collections to JSON text, inserts one MainDeviceTable row, then writes each sub device through
 * SubDeviceWriter keyed by this device's mid. Each sub device write goes through its own use call
 * on the helper held by dbHelper, not through the database passed in. It returns Unit when the sub
 * device list exists, even if it is empty, and null when the list is null.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.db.HomGarDBHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.DatabaseKt;

public final class MainDeviceWriter extends Lambda implements Function1 {
    public final MainDevice mainDevice;
    public final HomGarDBHelper dbHelper;

    public MainDeviceWriter(MainDevice mainDevice, HomGarDBHelper dbHelper) {
        super(1);
        this.mainDevice = mainDevice;
        this.dbHelper = dbHelper;
    }

    @Override
    public final Object invoke(Object db) {
        Unit unit;
        SQLiteDatabase database = (SQLiteDatabase) db;

        String attrs;
        String alerts;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        try {
            // Xor with true negates isEmpty, so only a non-empty list is serialized and an empty
            // list becomes an empty string. A null list throws NullPointerException, which is
            // caught below and also gives an empty string.
            alerts = mainDevice.getAlerts().isEmpty() ^ true ? new Gson().toJson(mainDevice.getAlerts()) : "";
        } catch (NullPointerException e2) {
            e2.printStackTrace();
            alerts = "";
        }
        try {
            Collection<?> attributes = mainDevice.getAttributeKv();
            // A null or empty attribute collection is stored as an empty string instead of JSON.
            attrs = attributes != null && !attributes.isEmpty() ? new Gson().toJson(mainDevice.getAttributeKv()) : "";
        } catch (NullPointerException e3) {
            e3.printStackTrace();
            attrs = "";
        }

        // Keys must match the MainDeviceTable column names. addrs is JSON when present and an
        // empty string when null, and attrs and alerts come from the steps above.
        Pair[] pairs = {
                new Pair("mid", mainDevice.getMid()),
                new Pair("hid", mainDevice.getHid()),
                new Pair("did", mainDevice.getDid()),
                new Pair("iot_id", mainDevice.getIotId()),
                new Pair("p_key", mainDevice.getProductKey()),
                new Pair("d_name", mainDevice.getDeviceName()),
                new Pair("p_code", mainDevice.getPcode()),
                new Pair("model_code", mainDevice.getModelCode()),
                new Pair("model", mainDevice.getModel()),
                new Pair("customer_model", mainDevice.getDisplayModel()),
                new Pair("name", mainDevice.getName()),
                new Pair("receive_channel", mainDevice.getRecich()),
                new Pair("mac", mainDevice.getMac()),
                new Pair("enabled", mainDevice.getEnabled()),
                new Pair("property", mainDevice.getFunction()),
                new Pair("soft_ver", mainDevice.getSoftVer()),
                new Pair("param", mainDevice.getParam()),
                new Pair("style", mainDevice.getStyle()),
                new Pair("addrs", mainDevice.getAddrs() != null ? new Gson().toJson(mainDevice.getAddrs()) : ""),
                new Pair("create_time", mainDevice.getCreateTime()),
                new Pair("port_describe", mainDevice.getPortDescribe()),
                new Pair("plan_json", mainDevice.getPlanJson()),
                new Pair("attribute_kv", attrs),
                new Pair("alerts", alerts),
                new Pair("soft_1_ver", mainDevice.getSoft1Ver()),
                new Pair("param_version", mainDevice.getParamVersion()),
                new Pair("mac1", mainDevice.getMac1())
        };

        // The insert result is not read, and the sub devices are written after this call in any
        // case.
        DatabaseKt.insert(database, "MainDeviceTable", pairs);
        ArrayList<SubDevice> subDevices = mainDevice.getSubDevices();
        HomGarDBHelper helper = dbHelper;
        MainDevice device = mainDevice;
        if (subDevices != null) {
            ArrayList<SubDevice> deviceList = subDevices;

            // Each sub device is stored under the id of this main device
            if (!deviceList.isEmpty()) {
                // The mid is read once and shared by every SubDeviceWriter, which links each sub
                // row to this device.
                String mainDeviceId = device.getMid();

                for (Iterator iterator = deviceList.iterator(); iterator.hasNext(); ) {
                    SubDevice nextSub = (SubDevice) iterator.next();
                    SubDevice subDeviceIt = nextSub;
                    helper.helper.use(new SubDeviceWriter(subDeviceIt, mainDeviceId));
                }
            }
            unit = Unit.INSTANCE;
        } else {
            unit = null;
        }
        return unit;

    }
}
