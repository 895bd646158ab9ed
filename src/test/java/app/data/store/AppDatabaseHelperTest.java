/*
 * Writes a database file by hand at schema version 3, with one main device and one sub device
 * under main device m1, then opens it through AppDatabaseHelper so its upgrade steps run from
 * version 3. The test passes when the file reaches version 18 and both devices still read back
 * with their names.
 */
package app.data.store;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plain Application stands in for the app's own, so none of the app's start-up code runs under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDatabaseHelperTest {
    @Test
    public void aVersion3DatabaseUpgradesWithItsDevices() {
        Context context = RuntimeEnvironment.getApplication();
        // The file the helper opens for the default platform and region, with the tables as the
        // upgrade steps read them at version 3: no model_code in either device table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("HomgarApp_oversea.db"), null);
        old.execSQL("CREATE TABLE UserInfoTable (uid TEXT, nickname TEXT, area_code TEXT, email TEXT, phone TEXT, photo TEXT, iso_code TEXT, language TEXT, notice INTEGER, app_config TEXT, agree_ver TEXT, iot_id TEXT, product_key TEXT, device_name TEXT, device_secret TEXT)");
        old.execSQL("CREATE TABLE HomeInfoTable (hid TEXT, uid INTEGER, param_ver INTEGER, home_name TEXT, owner INTEGER, right_code INTEGER, timezone TEXT, tz_min INTEGER, dst_time TEXT, latitude INTEGER, longitude INTEGER, address TEXT, unit TEXT, main_ids TEXT, rooms TEXT)");
        old.execSQL("CREATE TABLE NoticeTable (nid TEXT)");
        old.execSQL("CREATE TABLE EventTable (eid TEXT, uid TEXT, mid TEXT, address INTEGER, port INTEGER, rule TEXT, did TEXT, device_name TEXT, code INTEGER, time INTEGER, timezone TEXT, timestamp INTEGER, param TEXT)");
        old.execSQL("CREATE TABLE MainDeviceTable (mid TEXT PRIMARY KEY, hid TEXT, did TEXT, iot_id TEXT, p_key INTEGER, d_name TEXT, p_code INTEGER, model TEXT, name TEXT, receive_channel INTEGER, mac TEXT, enabled INTEGER, property TEXT, soft_ver TEXT, param TEXT, style TEXT, addrs TEXT)");
        old.execSQL("CREATE TABLE SubDeviceTable (mid TEXT, did TEXT, address INTEGER, p_code INTEGER, name TEXT, model TEXT, soft_ver TEXT, port_num INTEGER, desc TEXT, param TEXT, style TEXT, func TEXT)");
        // Only a few columns get values and the rest stay null, so the upgrade has to carry rows
        // whose other columns are empty.
        old.execSQL("INSERT INTO MainDeviceTable (mid, hid, model, name) VALUES ('m1', 'h1', 'HWG004WRF', 'Gateway')");
        old.execSQL("INSERT INTO SubDeviceTable (mid, address, model, name) VALUES ('m1', 2, 'HTV103FRF', 'Valve')");
        old.setVersion(3);
        // Closing before the helper opens the same file lets the helper read the stored version 3
        // and run onUpgrade from there.
        old.close();

        SQLiteDatabase db = new AppDatabaseHelper(context).getReadableDatabase();
        assertEquals(18, db.getVersion());
        // The address is bound as the text "2". SQLite applies the INTEGER column's affinity to
        // it, so it matches the stored 2.
        try (Cursor main = db.rawQuery("SELECT name FROM MainDeviceTable WHERE mid = ?", new String[]{"m1"});
             Cursor sub = db.rawQuery("SELECT name FROM SubDeviceTable WHERE mid = ? AND address = ?", new String[]{"m1", "2"})) {
            // On a missing row moveToFirst returns false and getString throws, so a lost device
            // fails the test.
            main.moveToFirst();
            sub.moveToFirst();
            assertEquals("Gateway", main.getString(0));
            assertEquals("Valve", sub.getString(0));
        }
    }
}
