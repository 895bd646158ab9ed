/*
 * The add-device job, through the app's own screens against the cloud stand-in: from the home
 * screen's add button (ChooseRealDeviceFragment) the user picks the scan-code path, enters the
 * device's code by hand (AddDeviceScanCodeActivity > AddDeviceInputCodeFragment), the server's
 * distribution steps for that code lead to the step screen (AddMainDeviceStepFragment), whose
 * last step registers the code (scanCode/add); the wait for the wired device (AddWiredMainDeviceFragment)
 * ends with its report over the IoT link, the name dialog saves its name and the device opens on its
 * panel, and back on the main screen the home lists it. A gateway picked from the product list
 * (distribution without a code) goes through the steps that ask for its code (scan_select, scan >
 * input) before the same registration.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AddDeviceTest extends AppHost {
    /** Signs up, adds a gateway by its typed code and goes back to the main screen. */
    static List<String> addGateway(String account) throws Exception {
        List<String> steps = new ArrayList<>(signUp(account));
        steps.addAll(Arrays.asList("tap btnAdd", "wait 1000", "tap ibClose", "wait 500", "tap btnScan", "wait 1000", "tap btnScanCode", "wait 1000",
                "tap btnCancel", "wait 500", "tap btnInput", "wait 1000", "type etVerifyCode HWG007FRF-0001", "tap btnNext", "wait 1500",
                "tap Connect the device", "tap btnNext", "wait 5000", "tap btnConfirm", "wait 1500", "back", "wait 1500"));
        return steps;
    }

    @Test
    public void aDeviceAddedByItsCodeShowsInTheHome() throws Exception {
        List<String> steps = addGateway("add-device@example.com");
        steps.add(steps.size() - 2, "# the bound gateway's panel");
        // A second gateway picked from the product list: on the way the user types its code (the scanner's input).
        steps.addAll(Arrays.asList("tap btnAdd", "wait 1000", "tap ibClose", "wait 500", "tap Gateway", "wait 1500", "tap Connect the device", "tap btnNext",
                "wait 1000", "tap btnScan", "wait 1000", "tap btnCancel", "wait 500", "tap btnInput", "wait 1000", "type etVerifyCode HWG007FRF-0002", "tap btnNext",
                "wait 5000", "tap btnConfirm", "wait 1500", "back", "wait 1500"));
        String[] panel = new String[1];
        assertTrue(follow(StepChecks.withChecks(steps, line -> panel[0] = title())));
        assertTrue(panel[0], panel[0].startsWith("DeviceActivity / GatewayFragment"));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Gateway", shownText("tvName"));
        assertEquals(2, Business.INSTANCE.getDeviceList().size());
    }
}
