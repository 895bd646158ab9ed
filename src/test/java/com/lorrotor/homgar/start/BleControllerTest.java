/*
 * The Bluetooth valve timer job (HTV124B), through the app's own screens against the cloud stand-in:
 * a timer is put into the user's home (posted to the stand-in as the app's Bluetooth bind sends it,
 * with no gateway: the stand-in holds it under the phone's own link, model code 0; this host has no
 * radio to find one). On the home the user taps the timer: its panel (DeviceActivity /
 * BleControllerFragment) opens and, with Bluetooth off, asks to turn Bluetooth on.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class BleControllerTest extends AppHost {
    @Test
    public void aBluetoothTimerOpensFromTheHomeInItsBluetoothOffState() throws Exception {
        List<String> steps = signUp("ble-controller@example.com");
        steps.addAll(Arrays.asList("# a Bluetooth timer joins the home", "restart", "wait 6000",
                "tap Bluetooth valve timer", "wait 3000"));
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            String hid = Business.INSTANCE.getMHome().getHid();
            StepChecks.post("/app/device/sub/addBluetoothDevice", "{\"hid\":\"" + hid + "\",\"did\":\"HTV124B-0001\",\"modelCode\":\"641\"}");
        })));
        assertTrue(title(), title().startsWith("DeviceActivity / BleControllerFragment"));
        // The Bluetooth dialog over the panel: turn Bluetooth on.
        assertTrue(title(), title().endsWith("window(s) on top"));
        assertTrue(shownText("tvOpenHint"), shownText("tvOpenHint").length() > 0);
    }
}
