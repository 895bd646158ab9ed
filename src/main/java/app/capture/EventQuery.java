/*
 * Reads and writes the local event and device store for the current user's devices. queryEvents
 * and hasEventsAfterOffset each collect the mid of every device in Business's device list. Both
 * make sure LocalDataStore.dbHelper exists, creating it from LocalDataStore.mContext when needed.
 * They use a time-range form when the start time is non-zero and an upper-bound-only form when it
 * is zero. Instances observe event sessions and forward changed devices and homes to
 * LocalDataStore, while fillHomeEvents saves a list under the current home.
 */
package app.capture;

import android.content.Context;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.EventBean;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.db.HomGarDBHelper;

import app.data.store.EventPageQuery;
import app.data.store.LocalDataStore;
import app.event.EventObserver;
import app.event.EventSession;
import app.text.Logger;
import app.ui.adapter.UtilityHelper;
import app.util.ViewUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class EventQuery implements EventObserver {
    /**
     * Set once from the constructor; the switches below branch on it, but every value, matched or
     * not, ends in the same LocalDataStore call.
     */
    public final int classId;

    public EventQuery(int i) {
        this.classId = i;
    }

    @Override
    public final void onStart(EventSession eventSession) {
        // Releases the session as soon as it starts; onStop does nothing.
        eventSession.release();
    }

    @Override
    public final void onStop(EventSession eventSession) {
    }

    /**
     * Returns stored events for all known devices of the current user, with j as the start time
     * and j2 as the end time; i and i2 pass straight through to the query objects. With no devices
     * the result is a fresh empty list and the database is never touched. The query object is
     * handed the events list and fills it inside the helper's use block, so the list returned is
     * the one the query wrote into.
     */
    public static ArrayList queryEvents(long j, long j2, int i, int i2) {
        ArrayList arrayList = new ArrayList();
        if (!Business.INSTANCE.getDeviceList().isEmpty()) {
            int size = Business.INSTANCE.getDeviceList().size();
            // One slot per device, pre-filled with empty strings, then overwritten by each
            // device's mid in list order.
            String[] strArr = new String[size];
            for (int i3 = 0; i3 < size; i3++) {
                strArr[i3] = "";
            }
            int size2 = Business.INSTANCE.getDeviceList().size();
            for (int i4 = 0; i4 < size2; i4++) {
                strArr[i4] = ((MainDevice) Business.INSTANCE.getDeviceList().get(i4)).getMid();
            }
            ArrayList<EventBean> events;
            // A non-zero j selects the ranged EventQuery, which gets both j and j2. A zero j
            // selects EventPageQuery, which is given only j2, so a call with j = 0 and j2 = 1000
            // never passes a lower time to the query.
            if (j != 0) {
                String uid = Business.INSTANCE.getUID();
                // Throws if the user id is null, before any database access.
                Intrinsics.checkNotNullParameter(uid, "UID");
                // Reopen the database when it is missing or closed.
                if (LocalDataStore.dbHelper == null || HomGarDBHelper.isPlatformChanged()) {
                    HomGarDBHelper.Provider factory = HomGarDBHelper.provider;
                    Context context = LocalDataStore.mContext;
                    if (context == null) {
                        // With no context set, this throws instead of creating the helper; the
                        // throw null after it is never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("mContext");
                        throw null;
                    }
                    LocalDataStore.dbHelper = factory.getInstance(context);
                }
                HomGarDBHelper db = LocalDataStore.dbHelper;
                events = new ArrayList<>();
                if (db != null) {
                    // The query fills events inside the helper's use block; events stays empty if db is
                    // null.
                    db.helper.use(new app.data.store.EventQuery(strArr, j, j2, uid, i, i2, events));
                }
            } else {
                String uid = Business.INSTANCE.getUID();
                Intrinsics.checkNotNullParameter(uid, "UID");
                // Reopen the database when it is missing or closed.
                if (LocalDataStore.dbHelper == null || HomGarDBHelper.isPlatformChanged()) {
                    HomGarDBHelper.Provider factory = HomGarDBHelper.provider;
                    Context context = LocalDataStore.mContext;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mContext");
                        throw null;
                    }
                    LocalDataStore.dbHelper = factory.getInstance(context);
                }
                HomGarDBHelper db = LocalDataStore.dbHelper;
                events = new ArrayList<>();
                if (db != null) {
                    // Same filling pattern as the ranged branch, without a start time.
                    db.helper.use(new EventPageQuery(strArr, j2, uid, i, i2, events));
                }
            }
            return events;
        }
        return arrayList;
    }

    /**
     * Returns whether the int that db.deleteRows returns for EventTable, given the device and time
     * selection, is greater than the offset i. The selection covers j to j2, or only up to j2 when
     * j is 0. An empty device list or a missing helper gives false.
     */
    public static boolean hasEventsAfterOffset(int i, long j, long j2) {
        if (Business.INSTANCE.getDeviceList().isEmpty()) {
            return false;
        }
        int size = Business.INSTANCE.getDeviceList().size();
        String[] strArr = new String[size];
        for (int i2 = 0; i2 < size; i2++) {
            strArr[i2] = "";
        }
        int size2 = Business.INSTANCE.getDeviceList().size();
        for (int i3 = 0; i3 < size2; i3++) {
            strArr[i3] = ((MainDevice) Business.INSTANCE.getDeviceList().get(i3)).getMid();
        }
        if (j != 0) {
            String uid = Business.INSTANCE.getUID();
            Intrinsics.checkNotNullParameter(uid, "UID");
            // Reopen the database when it is missing or closed.
            if (LocalDataStore.dbHelper == null || HomGarDBHelper.isPlatformChanged()) {
                HomGarDBHelper.Provider factory = HomGarDBHelper.provider;
                Context context = LocalDataStore.mContext;
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mContext");
                    throw null;
                }
                LocalDataStore.dbHelper = factory.getInstance(context);
            }
            HomGarDBHelper db = LocalDataStore.dbHelper;
            if (db == null) {
                return false;
            }
            // Build "(mid=? or mid=? ...)" for all devices.
            String selection = "";
            // Two devices give "(mid=? or mid=?)": index 0 gets the opening parenthesis, every
            // index but the last gets " or ", and the last gets the closing one. One device gives
            // "(mid=?)".
            for (int i4 = 0; i4 < size; i4++) {
                String part = UtilityHelper.concat2(i4 == 0 ? "(" : "", "mid=?");
                int last = size - 1;
                if (i4 != last) {
                    part = UtilityHelper.concat2(part, " or ");
                }
                if (i4 == last) {
                    part = ViewUtils.appendChar(part, ')');
                }
                selection = UtilityHelper.concat2(selection, part);
            }
            // The suffix is joined directly after the closing parenthesis, giving e.g. "(mid=? or
            // mid=?)and (timestamp>=?) and (timestamp<=?) and (uid=?)".
            selection = UtilityHelper.concat2(selection, "and (timestamp>=?) and (timestamp<=?) and (uid=?)");
            // Arguments follow placeholder order: the size mids first, then j, j2 and uid, so two
            // devices give five arguments.
            int argCount = size + 3;
            String[] args = new String[argCount];
            for (int i4 = 0; i4 < argCount; i4++) {
                args[i4] = "";
            }
            for (int i4 = 0; i4 < size; i4++) {
                args[i4] = strArr[i4];
            }
            args[size] = String.valueOf(j);
            args[size + 1] = String.valueOf(j2);
            args[size + 2] = uid;
            int count = db.deleteRows("EventTable", selection, args);
            Logger.logError(db.TAG, "count:" + count + ", offset:" + i);
            // True only when the count is strictly above the offset: count 20 with offset 20 gives
            // false, and count 21 gives true.
            if (count <= i) {
                return false;
            }
        } else {
            String uid = Business.INSTANCE.getUID();
            Intrinsics.checkNotNullParameter(uid, "UID");
            // Reopen the database when it is missing or closed.
            if (LocalDataStore.dbHelper == null || HomGarDBHelper.isPlatformChanged()) {
                HomGarDBHelper.Provider factory = HomGarDBHelper.provider;
                Context context = LocalDataStore.mContext;
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mContext");
                    throw null;
                }
                LocalDataStore.dbHelper = factory.getInstance(context);
            }
            HomGarDBHelper db = LocalDataStore.dbHelper;
            if (db == null) {
                return false;
            }
            // Build "(mid=? or mid=? ...)" for all devices.
            String selection = "";
            for (int i4 = 0; i4 < size; i4++) {
                String part = UtilityHelper.concat2(i4 == 0 ? "(" : "", "mid=?");
                int last = size - 1;
                if (i4 != last) {
                    part = UtilityHelper.concat2(part, " or ");
                }
                if (i4 == last) {
                    part = ViewUtils.appendChar(part, ')');
                }
                selection = UtilityHelper.concat2(selection, part);
            }
            // Without a start time only the upper bound is tested, so two devices give four
            // arguments: both mids, j2 and uid.
            selection = UtilityHelper.concat2(selection, "and (timestamp<=?) and (uid=?)");
            int argCount = size + 2;
            String[] args = new String[argCount];
            for (int i4 = 0; i4 < argCount; i4++) {
                args[i4] = "";
            }
            for (int i4 = 0; i4 < size; i4++) {
                args[i4] = strArr[i4];
            }
            args[size] = String.valueOf(j2);
            args[size + 1] = uid;
            int count = db.deleteRows("EventTable", selection, args);
            Logger.logError(db.TAG, "count:" + count + ", offset:" + i);
            if (count <= i) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list as devices of the current home, keyed by its hid. It does nothing when no
     * home is set, but it still throws first on a null list.
     */
    public static void fillHomeEvents(ArrayList arrayList) {
        Intrinsics.checkNotNullParameter(arrayList, "list");
        Home mHome = Business.INSTANCE.getMHome();
        if (mHome != null) {
            LocalDataStore.saveDevices(mHome.getHid(), arrayList);
        }
    }

    public final void onDeviceChanged(MainDevice device) {
        // Cases 5 and 6 and the default all save the device the same way.
        switch (classId) {
            case 5:
                LocalDataStore.saveDevice(device);
                return;
            case 6:
                LocalDataStore.saveDevice(device);
                return;
            default:
                LocalDataStore.saveDevice(device);
                return;
        }
    }

    public final void onHomeChanged(Home home) {
        // Cases 2, 5 and 6 and the default all save the home the same way.
        switch (classId) {
            case 2:
                LocalDataStore.saveHome(home);
                return;
            case 5:
                LocalDataStore.saveHome(home);
                return;
            case 6:
                LocalDataStore.saveHome(home);
                return;
            default:
                LocalDataStore.saveHome(home);
                return;
        }
    }
}
