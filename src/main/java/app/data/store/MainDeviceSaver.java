/*
 * Writes a main device's fields into its MainDeviceTable row, found by mid, then brings the stored
 * sub devices for that mid in line with the device's reported list. List-like fields become JSON
 * text through Gson, or an empty string when absent. Stored rows are read through
 * SubDeviceListByMidQuery and removed or rewritten through the db helper, whose use calls run
 * SubDeviceInsert or SubDeviceWriter for each reported sub device.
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
import org.jetbrains.anko.db.UpdateQueryBuilder;
import org.jetbrains.anko.db.DatabaseKt;

public final class MainDeviceSaver extends Lambda implements Function1 {
    public final MainDevice device;
    public final HomGarDBHelper db;
    
    public MainDeviceSaver(MainDevice device, HomGarDBHelper db) {
        super(1);
        this.device = device;
        this.db = db;
    }
    
    @Override
    public final Object invoke(Object o) {
        SQLiteDatabase database = (SQLiteDatabase)o;
        String emptyText = "";
        String alerts;
        // A null getAlerts() makes isEmpty throw NullPointerException; the catch turns that, like
        // an empty list, into an empty string.
        try {
            if (!this.device.getAlerts().isEmpty()) {
                alerts = new Gson().toJson(this.device.getAlerts());
            } else {
                alerts = "";
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            alerts = "";
        }
        String attributeKv;
        try {
            Collection attributes = this.device.getAttributeKv();
            // Null and empty are both checked here, so the catch only sees a NullPointerException
            // thrown from getAttributeKv or toJson.
            if (attributes != null && !attributes.isEmpty()) {
                attributeKv = new Gson().toJson(this.device.getAttributeKv());
            } else {
                attributeKv = "";
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            attributeKv = "";
        }
        Pair[] values = new Pair[26];
        values[0] = new Pair<>("did", this.device.getDid());
        values[1] = new Pair<>("hid", this.device.getHid());
        values[2] = new Pair<>("iot_id", this.device.getIotId());
        values[3] = new Pair<>("p_key", this.device.getProductKey());
        values[4] = new Pair<>("d_name", this.device.getDeviceName());
        values[5] = new Pair<>("p_code", this.device.getPcode());
        values[6] = new Pair<>("model_code", this.device.getModelCode());
        values[7] = new Pair<>("model", this.device.getModel());
        values[8] = new Pair<>("customer_model", this.device.getDisplayModel());
        values[9] = new Pair<>("name", this.device.getName());
        values[10] = new Pair<>("receive_channel", this.device.getRecich());
        values[11] = new Pair<>("mac", this.device.getMac());
        values[12] = new Pair<>("enabled", this.device.getEnabled());
        values[13] = new Pair<>("property", this.device.getFunction());
        values[14] = new Pair<>("soft_ver", this.device.getSoftVer());
        values[15] = new Pair<>("param", this.device.getParam());
        values[16] = new Pair<>("style", this.device.getStyle());
        String addrs;
        // Unlike alerts, an empty addrs list is still serialised and stores "[]"; only null stores
        // the empty string.
        if (this.device.getAddrs() == null) {
            addrs = emptyText;
        } else {
            addrs = new Gson().toJson(this.device.getAddrs());
        }
        values[17] = new Pair<>("addrs", addrs);
        values[18] = new Pair<>("create_time", this.device.getCreateTime());
        values[19] = new Pair<>("port_describe", this.device.getPortDescribe());
        values[20] = new Pair<>("plan_json", this.device.getPlanJson());
        values[21] = new Pair<>("attribute_kv", attributeKv);
        values[22] = new Pair<>("alerts", alerts);
        values[23] = new Pair<>("soft_1_ver", this.device.getSoft1Ver());
        values[24] = new Pair<>("param_version", this.device.getParamVersion());
        values[25] = new Pair<>("mac1", this.device.getMac1());
        UpdateQueryBuilder query = DatabaseKt.update(database, "MainDeviceTable", values);
        // Only the row with this mid is changed; if none exists the update changes nothing and the
        // sub-device steps below still run.
        query.whereSimple("(mid=?)", this.device.getMid());
        query.exec();
        HomGarDBHelper helper = this.db;
        ArrayList<SubDevice> deviceList = this.device.getSubDevices();
        String mid = this.device.getMid();
        boolean empty = deviceList == null || deviceList.isEmpty();
        if (!empty) {
            ArrayList<SubDevice> tempList = new ArrayList<>();
            // tempList is passed with this mid to SubDeviceListByMidQuery to be filled before the
            // comparison.
            helper.helper.use(new SubDeviceListByMidQuery(mid, tempList));
            // drop stored sub devices that the main device no longer reports
            if (!tempList.isEmpty()) {
                // The size is re-checked on every pass because entries are removed from tempList
                // while it is walked.
                int i = 0;
                while (true) {
                    if (i >= tempList.size()) {
                        break;
                    }
                    SubDevice sid = tempList.get(i);
                    Iterator<SubDevice> it = deviceList.iterator();
                    boolean isExist = false;
                    while (it.hasNext()) {
                        SubDevice nbt = it.next();
                        // Devices are paired by address; when a pair has different sids that are
                        // both non-empty, the stored row under the old sid is deleted, e.g. stored
                        // (1, "a") with reported (1, "b") deletes address 1 with sid "a".
                        if (nbt.getAddr() == sid.getAddr()) {
                            if (!Intrinsics.areEqual(nbt.getSid(), sid.getSid())) {
                                if (sid.getSid().length() > 0 && nbt.getSid().length() > 0) {
                                    String oldSid = sid.getSid();
                                    helper.deleteSubDevice(nbt.getAddr(), mid, oldSid);
                                }
                            }
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        helper.deleteSubDevice(sid.getAddr(), mid, sid.getSid());
                        // Removing index i shifts the next entry into i, so i is stepped back to
                        // stay put after the increment; e.g. stored addresses [1, 2] with reported
                        // [1, 3] delete 2 at i = 1, i becomes 0 then 1, and the loop ends.
                        tempList.remove(i);
                        i -= 1;
                    }
                    i++;
                }
            }
            Iterator<SubDevice> iterator = deviceList.iterator();
            while (iterator.hasNext()) {
                SubDevice subDevice = iterator.next();
                // Rows with this mid and address are deleted first; if any were removed
                // SubDeviceInsert runs, otherwise SubDeviceWriter runs, and the empty flag is
                // reused to hold that test.
                empty = helper.deleteWhereTwo("SubDeviceTable", "mid", mid, "address", String.valueOf(subDevice.getAddr())) > 0;
                if (empty) {
                    helper.helper.use(new SubDeviceInsert(subDevice, mid));
                } else {
                    helper.helper.use(new SubDeviceWriter(subDevice, mid));
                }
            }
        } else {
            // No reported sub devices, so every stored one for this mid is removed.
            helper.deleteSubDevices(mid);
        }
        return Unit.INSTANCE;
    }
}
