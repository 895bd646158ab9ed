/*
 * Inserts one SubDeviceTable row for a sub device and links it to its parent through the mid
 * supplied by the caller, not through any value on the sub device. Alerts and attributes are
 * stored as JSON text, or as an empty string when absent or empty, and a null style becomes an
 * empty string. It returns the result of the insert call.
 */
package app.data.store;

import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.SubDevice;
import com.google.gson.Gson;

import java.util.Collection;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.DatabaseKt;

public final class SubDeviceWriter extends Lambda implements Function1 {
    public final SubDevice subDevice;
    /**
     * Parent main device id, written into the mid column.
     */
    public final String mainId;

    public SubDeviceWriter(SubDevice subDevice, String mainId) {
        super(1);
        this.subDevice = subDevice;
        this.mainId = mainId;
    }

    @Override
    public final Object invoke(Object db) {
        SQLiteDatabase database = (SQLiteDatabase) db;

        String attrs;
        String alerts;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        try {
            // isEmpty xor true means non-empty. A null alert list raises NullPointerException,
            // which is caught so the row still gets an empty string.
            alerts = subDevice.getAlerts().isEmpty() ^ true ? new Gson().toJson(subDevice.getAlerts()) : "";
        } catch (NullPointerException e2) {
            e2.printStackTrace();
            alerts = "";
        }
        try {
            Collection<?> attributes = subDevice.getAttributeKv();
            attrs = attributes != null && !attributes.isEmpty() ? new Gson().toJson(subDevice.getAttributeKv()) : "";
        } catch (NullPointerException e3) {
            e3.printStackTrace();
            attrs = "";
        }
        // Anko's insert returns the new row id, or -1 when SQLite rejects the row, and that value
        // becomes this function's result.
        return DatabaseKt.insert(database, "SubDeviceTable", new Pair[]{
                new Pair("sid", subDevice.getSid()),
                new Pair("mid", mainId),
                new Pair("did", subDevice.getDid()),
                new Pair("address", subDevice.getAddr()),
                new Pair("p_code", subDevice.getPcode()),
                new Pair("model_code", subDevice.getModelCode()),
                new Pair("name", subDevice.getName()),
                new Pair("model", subDevice.getModel()),
                new Pair("customer_model", subDevice.getDisplayModel()),
                new Pair("soft_ver", subDevice.getSoftVer()),
                new Pair("port_num", subDevice.getPortNumber()),
                new Pair("desc", subDevice.getPortDescribe()),
                new Pair("param", subDevice.getParam()),
                new Pair("style", subDevice.getStyle() != null ? subDevice.getStyle() : ""),
                new Pair("func", subDevice.getFunction()),
                new Pair("alert", alerts),
                new Pair("mac", subDevice.getMac()),
                new Pair("param_version", subDevice.getParamVersion()),
                new Pair("attribute_kv", attrs),
                new Pair("plan_json", subDevice.getPlanJson()),
                new Pair("enabled", subDevice.getEnabled())
        });
    }
}
