/*
 * The Wi-Fi socket job, through the app's own screens against the cloud stand-in: the socket
 * (HWG004WRF) is added by its code (AddDeviceTest's path: it reports in over the IoT link and is
 * named) and opens on its panel (HWG004WRFFragment); its switch sends the command (/app/device/controlWorkMode), which the
 * stand-in makes the socket's status, and the panel shows the socket on.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class SocketPanelTest extends AppHost {
    @Test
    public void aWifiSocketAddedByItsCodeIsSwitchedOnFromItsPanel() throws Exception {
        List<String> steps = new ArrayList<>(signUp("socket-panel@example.com"));
        steps.addAll(Arrays.asList("tap btnAdd", "wait 1000", "tap btnScan", "wait 1000", "tap btnScanCode", "wait 1000",
                "tap btnInput", "wait 1000", "type etVerifyCode HWG004WRF-0001", "tap btnNext", "wait 1500",
                "tap Connect the device", "tap btnNext", "wait 5000", "tap btnConfirm", "wait 1500", "tap btnCtrl", "wait 2000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("DeviceActivity / HWG004WRFFragment"));
        assertTrue(shownText("tvStatus"), shownText("tvStatus").endsWith("State on"));
    }
}
