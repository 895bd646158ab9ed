/*
 * The device-status job, through the app's own screens against the cloud stand-in: a gateway added
 * by its code (AddDeviceTest's path) and a valve timer paired through it (SubDeviceTest's path)
 * both read "Online" on the home's cards, since the stand-in answers their status
 * (/app/device/multipleDeviceStatus, asked again once the join changed the gateway's status
 * version: "connected" 1, the gateway's state and the valve's under "D01", each port with its own
 * online head). On the valve's panel, which takes a command only while both are online, watering
 * started (controlWorkMode, whose answer is the new status) shows as the time left.
 */
package com.lorrotor.homgar.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrotor.homgar.R;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class DeviceStatusTest extends AppHost {
    @Test
    public void aGatewayAndItsValveTimerAreOnlineAndACommandChangesTheStatusShown() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("device-status@example.com");
        steps.addAll(Arrays.asList("tap tvName", "wait 2000", "tap Add device", "wait 1500", "tap HTV103FRF", "wait 1500",
                "tap btnNext", "wait 8000", "back", "wait 3000", "# home", "tap Valve timer", "wait 2000", "tap btnContinuous",
                "wait 1000", "tap btnConfirm", "wait 2000"));
        List<String> cards = new ArrayList<>();
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            Deque<View> views = new ArrayDeque<>(Arrays.asList(top().getWindow().getDecorView()));
            while (!views.isEmpty()) {
                View v = views.pop();
                if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.push(((ViewGroup) v).getChildAt(i));
                else if (v.isShown() && v.getId() == R.id.tvOpen) cards.add(((TextView) v).getText().toString());
            }
        })));
        assertTrue(cards.toString(), cards.size() >= 2 && !cards.contains("Offline"));
        assertTrue(title(), title().startsWith("DeviceActivity / ControllerFragment"));
        assertNotEquals("00:00:00", shownText("tvRemainTime"));
    }
}
