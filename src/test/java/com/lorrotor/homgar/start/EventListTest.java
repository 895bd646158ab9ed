/*
 * The Event tab with events, through the app's own screens against the cloud stand-in: after a
 * gateway is added, it reports two events as a device does (/app/device/reportEvent: its going
 * offline and a low battery); the Event tab lists them under their day's header, each row with
 * the device's name, its time and its text.
 */
package com.lorrotor.homgar.start;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;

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
        steps.addAll(Arrays.asList("# the gateway reports its events", "tap rbEvent", "wait 2000"));
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            String mid = Business.INSTANCE.getDeviceList().get(0).getMid();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            StepChecks.post("/app/device/reportEvent", "{\"mid\":\"" + mid + "\",\"addr\":0,\"port\":1,\"code\":4,\"time\":\"" + time + "\",\"rule\":[{\"type\":\"8\",\"value\":\"0\"}]}");
            StepChecks.post("/app/device/reportEvent", "{\"mid\":\"" + mid + "\",\"addr\":0,\"port\":1,\"code\":143,\"time\":\"" + time + "\"}");
        })));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > EventFragment"));
        ListView list = top().findViewById(R.id.lvEvent);
        assertEquals(3, list.getChildCount());
        assertFalse(text(list.getChildAt(0), R.id.tvDate).isEmpty());
        List<String> contents = new ArrayList<>();
        for (int row = 1; row <= 2; row++) {
            assertEquals("Gateway", text(list.getChildAt(row), R.id.tvDeviceName));
            assertFalse(text(list.getChildAt(row), R.id.tvTime).isEmpty());
            contents.add(text(list.getChildAt(row), R.id.tvContent));
        }
        assertFalse(contents.toString(), contents.get(0).isEmpty() || contents.get(1).isEmpty());
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        assertTrue(view.isShown() && view.getHeight() > 0);
        return view.getText().toString();
    }
}
