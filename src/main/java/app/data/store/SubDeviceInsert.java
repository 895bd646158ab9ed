/*
 * Writes a sub-device's current values into its existing row of SubDeviceTable. It runs an UPDATE,
 * not an INSERT, keyed on the hub mid and the device address, so a row must already exist for
 * anything to be stored. Alert and attribute lists are flattened to Gson JSON, and empty or
 * missing lists are stored as empty strings. The number of updated rows is returned.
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
import org.jetbrains.anko.db.UpdateQueryBuilder;

public final class SubDeviceInsert extends Lambda implements Function1 {
    public final SubDevice device;
    /**
     * The hub mid is both written to the mid column and used in the where clause, so the updated
     * row still matches its own key.
     */
    public final String mid;

    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase) o;
        String alertsJson;
        String attributeKvJson;
        Intrinsics.checkNotNullParameter(database, "$this$use");
        try {
            // A null alert list throws here and is caught below, which gives the same empty string
            // as an empty list; the stack trace is printed.
            if (this.device.getAlerts().isEmpty()) {
                alertsJson = "";
            } else {
                alertsJson = new Gson().toJson(this.device.getAlerts());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            alertsJson = "";
        }
        try {
            Collection attributeKv = this.device.getAttributeKv();
            // Here a null list is tested directly, so this branch does not depend on the catch.
            if (attributeKv == null || attributeKv.isEmpty()) {
                attributeKvJson = "";
            } else {
                attributeKvJson = new Gson().toJson(this.device.getAttributeKv());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            attributeKvJson = "";
        }
        // style is written as an empty string when null. Every other value goes in as its getter
        // returns it, and alert and attribute_kv take the JSON text built above.
        UpdateQueryBuilder update = DatabaseKt.update(database, "SubDeviceTable", new Pair("sid", this.device.getSid()), new Pair("mid", this.mid), new Pair("did", this.device.getDid()), new Pair("address", this.device.getAddr()), new Pair("p_code", this.device.getPcode()), new Pair("model_code", this.device.getModelCode()), new Pair("name", this.device.getName()), new Pair("model", this.device.getModel()), new Pair("customer_model", this.device.getDisplayModel()), new Pair("soft_ver", this.device.getSoftVer()), new Pair("port_num", this.device.getPortNumber()), new Pair("desc", this.device.getPortDescribe()), new Pair("param", this.device.getParam()), new Pair("style", this.device.getStyle() == null ? "" : this.device.getStyle()), new Pair("func", this.device.getFunction()), new Pair("alert", alertsJson), new Pair("mac", this.device.getMac()), new Pair("param_version", this.device.getParamVersion()), new Pair("attribute_kv", attributeKvJson), new Pair("plan_json", this.device.getPlanJson()), new Pair("enabled", this.device.getEnabled()));
        // only the row of this hub and sub-device address is updated
        update.whereSimple("(mid=?) and (address=?)", this.mid, String.valueOf(this.device.getAddr()));
        // Returns the count of changed rows; 0 means no row had this mid and address, and nothing
        // was stored. The address is passed through String.valueOf because the where arguments are
        // strings.
        return update.exec();
    }

    public SubDeviceInsert(SubDevice device, String mid) {
        super(1);
        this.device = device;
        this.mid = mid;
    }
}
