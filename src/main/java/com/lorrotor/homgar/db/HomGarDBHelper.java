/*
 * Gives the app one shared entry to its local database, bound to the platform and login region
 * that Business reports. Provider.getInstance and the constructor each discard their cached object
 * (this helper, or the shared AppDatabaseHelper) when either value differs from the one last
 * recorded, then record the current values. Each query or deletion wraps its SQL in a small
 * function object that helper.use calls with the open SQLiteDatabase. Results come back through
 * Ref holders or lists made by the caller. Deleting a main device cascades to its sub-devices and
 * event rows.
 */
package com.lorrotor.homgar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.util.ArrayUtils;
import app.data.store.AppDatabaseHelper;
import app.data.store.EventByDeviceQuery;
import app.data.store.EventByMidUidQuery;
import app.data.store.MainDeviceReplaceAction;
import app.data.store.SubDeviceByMidAddrQuery;
import app.data.store.SubDeviceLookup;
import app.database.query.QueryUtils;
import app.database.query.TableQuery;
import app.helpers.AppUtils;
import app.dialog.LogUtils;
import app.text.Logger;
import app.ui.adapter.UtilityHelper;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.BleDeviceEventBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

public final class HomGarDBHelper {
    /**
     * Cached helper; every constructor call sets it, and Provider.getInstance clears it when the
     * platform or login region changes.
     */
    public static HomGarDBHelper instance;

    public static final Provider provider = new Provider();

    /** The same provider under the name the Java callers use (HomGarDBHelper.Companion.getInstance). */
    public static final Provider Companion = provider;

    /** The shared helper for the current platform and login region (see Provider.getInstance). */
    public static HomGarDBHelper getInstance(Context context) {
        return provider.getInstance(context);
    }

    /**
     * Platform and login region seen at the last Provider.getInstance call, compared with Business
     * to decide whether the cached helper is stale.
     */
    public static int lastPlatform;

    public static String lastLoginIso = "";

    /**
     * True when the platform or login region in Business differs from the pair recorded by the
     * last getInstance call; it only reads and resets nothing.
     */
    public static boolean isPlatformChanged() {
        int i = lastPlatform;
        Business business = Business.INSTANCE;
        return (i != business.getPlatform()) || !Intrinsics.areEqual(lastLoginIso, business.getLoginIso());
    }

    public final String TAG = HomGarDBHelper.class.getSimpleName();

    public AppDatabaseHelper helper;

    public final static class Provider {
        /**
         * Synchronized on the provider, so concurrent callers share one instance; the values are
         * recorded on every call, after the check.
         */
        public final synchronized HomGarDBHelper getInstance(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // A new instance is needed whenever the platform or login region has changed
            if ((lastPlatform != Business.INSTANCE.getPlatform()) || !Intrinsics.areEqual(lastLoginIso, Business.INSTANCE.getLoginIso())) {
                instance = null;
            }
            if (instance == null) {
                instance = new HomGarDBHelper(context);
            }
            lastPlatform = Business.INSTANCE.getPlatform();
            lastLoginIso = Business.INSTANCE.getLoginIso();
            Logger.logError("HomGarDBHelper", "getInstance  lastPlatform:" + lastPlatform + ",lastLoginISO:" + lastLoginIso);
            HomGarDBHelper homGarDbHelper = instance;
            Intrinsics.checkNotNull(homGarDbHelper);
            return homGarDbHelper;
        }
    }

    /**
     * Also stores itself in instance, so a direct constructor call replaces the cached helper. The
     * AppDatabaseHelper is shared, guarded by its own lock, and built from the application context
     * rather than the caller's.
     */
    public HomGarDBHelper(Context context) {
        instance = this;
        AppDatabaseHelper databaseHelper;
        synchronized (AppDatabaseHelper.lock) {
            Intrinsics.checkNotNullParameter(context, "context");
            int platform = AppDatabaseHelper.lastPlatform;
            Business business = Business.INSTANCE;
            // The shared database helper is recreated when the platform or login region has changed
            if (platform != business.getPlatform() || !Intrinsics.areEqual(AppDatabaseHelper.lastLoginIso, business.getLoginIso())) {
                AppDatabaseHelper.instance = null;
            }
            if (AppDatabaseHelper.instance == null) {
                Context applicationContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
                AppDatabaseHelper.instance = new AppDatabaseHelper(applicationContext);
            }
            AppDatabaseHelper.lastPlatform = business.getPlatform();
            AppDatabaseHelper.lastLoginIso = business.getLoginIso();
            databaseHelper = AppDatabaseHelper.instance;
            Intrinsics.checkNotNull(databaseHelper);
        }
        helper = databaseHelper;
    }

    /**
     * Runs SubEventQuery, which queries the rows matching whereClause and whereArgs, and returns
     * how many the cursor holds, read back from the IntRef that RecordCountReader fills. With a
     * null whereClause nothing is queried and 0 is returned.
     */
    public final int deleteRows(String tableName, String whereClause, String[] whereArgs) {
        Ref.IntRef ref = new Ref.IntRef();
        helper.use(new SubEventQuery(tableName, whereClause, whereArgs, this, ref));
        return ref.element;
    }

    /**
     * Runs one SubDeviceByMidAddrQuery per address under the same mid. Addresses with no result
     * are skipped, so the list can be shorter than the array, and the devices that are kept stay
     * in address order.
     */
    public static final ArrayList querySubDevices(HomGarDBHelper homGarDbHelper, String mid, Integer[] addresses) {
        Objects.requireNonNull(homGarDbHelper);
        ArrayList mainDevices = new ArrayList();
        Iterator iterator = ArrayUtils.iterator(addresses);
        while (iterator.hasNext()) {
            int i = ((Number) iterator.next()).intValue();
            Ref.ObjectRef objectRef = new Ref.ObjectRef();
            homGarDbHelper.helper.use(new SubDeviceByMidAddrQuery(i, mid, objectRef));
            SubDevice subDevice = (SubDevice) objectRef.element;
            if (subDevice != null) {
                mainDevices.add(subDevice);
            }
        }
        return mainDevices;
    }


    /**
     * Logs the list size, then runs BleEventDeleter on the whole list in one helper.use call.
     */
    public final void deleteBleDeviceEvents(ArrayList<BleDeviceEventBean> beanList) {
        Intrinsics.checkNotNullParameter(beanList, "beanList");

        Objects.requireNonNull(Logger.instance);
        Logger.logError(TAG, AppUtils.newBuilderWith("deleteBleDeviceEvent size=").append(beanList.size()).toString());

        helper.use(new BleEventDeleter(beanList));
    }

    public final void deleteEventList(String MID, String UID) {
        Intrinsics.checkNotNullParameter(MID, "MID");
        Intrinsics.checkNotNullParameter(UID, "UID");
        Objects.requireNonNull(Logger.instance);
        Logger.logError(TAG, "deleteEventList   MID:" + MID + ", UID:" + UID);

        helper.use(new EventListDeleter(MID, UID));
    }

    /**
     * MainDeviceReplaceAction fills objectRef with the device stored for MID, and when none is
     * found nothing is deleted. Otherwise sub-devices go first, only if the device lists any, then
     * the main-device row, then the event rows of MID for the current user.
     */
    public final void deleteMainDevice(String MID) {
        Intrinsics.checkNotNullParameter(MID, "MID");
        Ref.ObjectRef objectRef = new Ref.ObjectRef();
        helper.use(new MainDeviceReplaceAction(this, MID, objectRef));
        MainDevice mainDevice = (MainDevice) objectRef.element;

        if (mainDevice != null) {
            Collection subDevices = mainDevice.getSubDevices();
            if ((subDevices != null) && !subDevices.isEmpty())
                deleteSubDevices(MID);
            helper.use(new MainDeviceDeleter(MID));
            deleteEventList(MID, Business.INSTANCE.getUID());
        }
    }

    public final void deleteSubDevice(int address, String MID, String sid) {

        Logger logger = Logger.instance;
        String TAG = this.TAG;
        LogUtils.appendAndLog(new StringBuilder().append("deleteSubDevice  MID:").append(MID).append(", addr:").append(address)
                .append(", sid:"), sid, logger, TAG);

        // The lookup and the event query run as two separate helper.use calls; the second uses the
        // current user id from Business.
        helper.use(new SubDeviceLookup(MID, address, sid));
        String UID = Business.INSTANCE.getUID();

        Intrinsics.checkNotNullParameter(MID, "MID");
        Intrinsics.checkNotNullParameter(UID, "UID");
        Intrinsics.checkNotNullParameter(sid, "sid");
        Logger.logError(TAG, "deleteEventList   MID:" + MID + ", addr:" + address + ", sid:" + sid);
        helper.use(new EventByDeviceQuery(MID, address, sid, UID));
    }

    /**
     * Removes every SubDeviceTable row for MID, then runs EventByMidUidQuery for MID and the
     * current user id.
     */
    public final void deleteSubDevices(String MID) {

        helper.use(new SubDeviceDeleter(MID));
        String UID = Business.INSTANCE.getUID();

        Intrinsics.checkNotNullParameter(MID, "MID");
        Intrinsics.checkNotNullParameter(UID, "UID");
        Objects.requireNonNull(Logger.instance);
        Logger.logError(TAG, "deleteAllSubEventList   MID:" + MID + ", UID:" + UID);

        helper.use(new EventByMidUidQuery(MID, UID));
    }

    /**
     * Builds a single-condition clause and returns the count from deleteRows. For example, column
     * "mid" and value "m1" give "mid=?" with args ["m1"]. A null value throws on toString.
     */
    public final int deleteWhere(String table, String column, String value) {
        return deleteRows(table, UtilityHelper.concat2(column, "=?"), (new String[]{value.toString()}));
    }

    /**
     * Joins two conditions with and: ("mid", "m1", "addr", "3") gives "mid=? and addr=?" with args
     * ["m1", "3"].
     */
    public final int deleteWhereTwo(String table, String col1, String id1, String col2, String id2) {
        Intrinsics.checkNotNullParameter(id1, "id1");
        Intrinsics.checkNotNullParameter(id2, "id2");
        return deleteRows(table, col1 + "=? and " + col2 + "=?", new String[]{id1, id2});
    }

    /**
     * The list is created before the query so HomeListReader can append to it; with no matching
     * rows the empty list is returned.
     */
    public final ArrayList<Home> queryHomes(String uid) {
        Intrinsics.checkNotNullParameter(uid, "UID");
        Ref.ObjectRef<ArrayList<Home>> ref = new Ref.ObjectRef<>();
        ref.element = new ArrayList();
        helper.use(new HomeQuery(uid, ref));
        return ref.element;
    }

    public final ArrayList<MainDevice> queryMainDevices(String hid) {
        Intrinsics.checkNotNullParameter(hid, "hid");
        ArrayList devices = new ArrayList();
        // An inline function object selects the MainDeviceTable rows for hid and hands the cursor,
        // with the devices list returned below, to MainDeviceListReader.
        helper.use(new Function1<SQLiteDatabase, Unit>() {

            @Override
            public Unit invoke(SQLiteDatabase it) {
                Intrinsics.checkNotNullParameter(it, "$this$use");
                TableQuery table = QueryUtils.query(it, "MainDeviceTable");
                table.where(("(hid=?) "), hid);
                table.queryCursor(new MainDeviceListReader(HomGarDBHelper.this, hid, devices));
                return Unit.INSTANCE;
            }
        });
        return devices;
    }
}
