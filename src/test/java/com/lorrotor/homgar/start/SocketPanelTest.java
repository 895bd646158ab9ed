/*
 * The socket jobs, through the app's own screens against the cloud stand-in: each socket's switch
 * sends the command (/app/device/controlWorkMode), which the stand-in makes the socket's status;
 * the socket reports its new state over the IoT link, and its open panel shows it, on and then off.
 * The RF socket (HCS003FRF) joins through the gateway (PumpPanelTest's path; its panel waits for
 * that report); the Wi-Fi socket (HWG004WRF) is added by its code (AddDeviceTest's path: it reports
 * in over the IoT link and is named) and opens on its panel (HWG004WRFFragment).
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class SocketPanelTest extends AppHost {
    @Test
    public void eachSocketShowsItsNewStateWhileItsPanelStaysOpen() throws Exception {
        List<String> steps = PumpPanelTest.addSubDevice("socket-panel@example.com", "HCS003FRF");
        steps.addAll(Arrays.asList("tap RF socket", "wait 2000", "tap btnCtrl", "wait 2000", "# RF socket on", "tap btnCtrl",
                "wait 2000", "# RF socket off", "back", "wait 1500",
                "tap btnAdd", "wait 1000", "tap btnScan", "wait 1000", "tap btnScanCode", "wait 1000",
                "tap btnInput", "wait 1000", "type etVerifyCode HWG004WRF-0001", "tap btnNext", "wait 1500",
                "tap Connect the device", "tap btnNext", "wait 5000", "tap btnConfirm", "wait 1500", "tap btnCtrl", "wait 2000",
                "# Wi-Fi socket on", "tap btnCtrl", "wait 2000", "# Wi-Fi socket off"));
        List<String> shown = new ArrayList<>();
        assertTrue(follow(StepChecks.withChecks(steps, line -> shown.add(title().split(" ")[2] + " " + shownText("tvStatus")))));
        String[] expected = {"HCS003FRFFragment .*On", "HCS003FRFFragment .*Off", "HWG004WRFFragment .*On", "HWG004WRFFragment .*Off"};
        for (int i = 0; i < expected.length; i++) assertTrue(shown.toString(), shown.get(i).matches(expected[i]));
    }
}
