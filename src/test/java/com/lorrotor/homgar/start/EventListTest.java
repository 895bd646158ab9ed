/*
 * The Event tab with events, through the app's own screens against the cloud stand-in: after a
 * gateway is added, it reports two events as a device does (/app/device/reportEvent: its going
 * offline and a low battery); the Event tab lists them under their day's header, each row with
 * the device's name, the event's own time and its text. The device's event record for port 1
 * leaves out an event on port 2.
 */
package com.lorrotor.homgar.start;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.ui.activity.DeviceActivity;
import com.lorrotor.homgar.ui.fragment.device.DeviceEventFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EventListTest extends AppHost {
    @Test
    public void theEventTabShowsTheEventsADeviceReported() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("event-list@example.com");
        steps.addAll(Arrays.asList("# the gateway reports its events", "tap rbEvent", "wait 2000", "# the Event tab",
                "# port 1's event record", "wait 2000"));
        // The events happened 90 minutes before they are reported; the rows show their own time.
        Date happened = new Date(System.currentTimeMillis() - 90 * 60000);
        List<String> contents = new ArrayList<>();
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            String mid = Business.INSTANCE.getDeviceList().get(0).getMid();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(happened);
            if (line.startsWith("# the gateway")) {
                StepChecks.post("/app/device/reportEvent", "{\"mid\":\"" + mid + "\",\"addr\":0,\"port\":1,\"code\":4,\"time\":\"" + time + "\",\"rule\":[{\"type\":\"8\",\"value\":\"0\"}]}");
                StepChecks.post("/app/device/reportEvent", "{\"mid\":\"" + mid + "\",\"addr\":0,\"port\":1,\"code\":143,\"time\":\"" + time + "\"}");
            } else if (line.startsWith("# the Event tab")) {
                assertTrue(title(), title().startsWith("MainActivity / MainFragment > EventFragment"));
                ListView list = top().findViewById(R.id.lvEvent);
                assertEquals(3, list.getChildCount());
                assertFalse(text(list.getChildAt(0), R.id.tvDate).isEmpty());
                for (int row = 1; row <= 2; row++) {
                    assertEquals("Gateway", text(list.getChildAt(row), R.id.tvDeviceName));
                    assertEquals(new SimpleDateFormat("HH:mm").format(happened), text(list.getChildAt(row), R.id.tvTime));
                    contents.add(text(list.getChildAt(row), R.id.tvContent));
                }
                // An event on port 2, then port 1's record, as a device page's event entry opens it (OperateModule.openEventRecord).
                StepChecks.post("/app/device/reportEvent", "{\"mid\":\"" + mid + "\",\"addr\":0,\"port\":2,\"code\":143,\"time\":\"" + time + "\"}");
            } else {
                Bundle record = new Bundle();
                record.putString("MID", mid);
                record.putInt("addr", 0);
                record.putInt("port", 1);
                top().startActivity(QMUIFragmentActivity.intentOf(top(), DeviceActivity.class, DeviceEventFragment.class, record));
            }
        })));
        assertFalse(contents.toString(), contents.get(0).isEmpty() || contents.get(1).isEmpty());
        assertTrue(title(), title().startsWith("DeviceActivity / DeviceEventFragment"));
        // The header and port 1's two events, not port 2's.
        assertEquals(3, ((ListView) top().findViewById(R.id.lvEvent)).getChildCount());
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        assertTrue(view.isShown() && view.getHeight() > 0);
        return view.getText().toString();
    }
}
