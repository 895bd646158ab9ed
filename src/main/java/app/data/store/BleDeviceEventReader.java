/*
 * Walks a cursor over BleDeviceEvent rows and turns each row into a BleDeviceEventBean that is
 * appended to the shared list; BleDeviceEventQuery hands it to its select, and the list is never
 * cleared first.
 */
package app.data.store;

import android.database.Cursor;

import com.lorrotor.homgar.bean.BleDeviceEventBean;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class BleDeviceEventReader extends Lambda implements Function1 {
    public final ArrayList<BleDeviceEventBean> events;
    
    public BleDeviceEventReader(ArrayList<BleDeviceEventBean> events) {
        super(1);
        this.events = events;
    }
    
    @Override
    public final Object invoke(Object o) {
        Cursor cursor = (Cursor)o;
        // moveToNext starts from the cursor's current position, so a fresh cursor yields every row
        // and an empty result adds nothing.
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws IllegalArgumentException when a named column is absent,
            // which stops the read partway with earlier rows already added.
            int eno = cursor.getInt(cursor.getColumnIndexOrThrow("eno"));
            String hid = cursor.getString(cursor.getColumnIndexOrThrow("hid"));
            String mid = cursor.getString(cursor.getColumnIndexOrThrow("mid"));
            String did = cursor.getString(cursor.getColumnIndexOrThrow("did"));
            String sid = cursor.getString(cursor.getColumnIndexOrThrow("sid"));
            int address = cursor.getInt(cursor.getColumnIndexOrThrow("address"));
            int eventPort = cursor.getInt(cursor.getColumnIndexOrThrow("event_port"));
            // The bean constructor below takes eventCode before eventTime and eventPort, unlike
            // the order the columns are read here; keep that argument order when editing either
            // side.
            int eventCode = cursor.getInt(cursor.getColumnIndexOrThrow("event_code"));
            String eventTime = cursor.getString(cursor.getColumnIndexOrThrow("event_time"));
            String eventParam = cursor.getString(cursor.getColumnIndexOrThrow("event_param"));
            // the leading eno comes from its column; the eid is set from the row below
            BleDeviceEventBean bean = new BleDeviceEventBean(eno, hid, mid, did, sid, address, eventCode, eventTime, eventPort, eventParam);
            bean.setEid(cursor.getInt(cursor.getColumnIndexOrThrow("eid")));
            this.events.add(bean);
        }
        return Unit.INSTANCE;
    }
}
