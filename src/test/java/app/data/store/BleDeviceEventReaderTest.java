/*
 * Stores one BLE device event with BleDeviceEventInsert and reads the table back with
 * BleDeviceEventQuery, which fills the list it is given.
 */
package app.data.store;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorrotor.homgar.bean.BleDeviceEventBean;

import java.util.ArrayList;

import app.text.PreferenceDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleDeviceEventReaderTest {
    @Test
    public void aStoredEventReadsBackWithItsEno() {
        Context context = RuntimeEnvironment.getApplication();
        // As HomgarApp does at start: the log in onCreate reads its flag from the preferences.
        PreferenceDelegate.preferences = context.getSharedPreferences("homgar", Context.MODE_PRIVATE);
        // The helper creates a fresh database that holds the event table the insert and the query
        // both use.
        SQLiteDatabase db = new AppDatabaseHelper(context).getWritableDatabase();
        new BleDeviceEventInsert(new BleDeviceEventBean(7, "h1", "m1", "d1", "2", 2, 5, "2024-05-01 08:00:00", 1, "p")).invoke(db);
        ArrayList<BleDeviceEventBean> events = new ArrayList<>();
        new BleDeviceEventQuery(events).invoke(db);
        assertEquals(1, events.size());
        // 7 is the event's first constructor value. Getting it back shows the number survives both
        // the write and the read.
        assertEquals(7, events.get(0).getENo());
    }
}
