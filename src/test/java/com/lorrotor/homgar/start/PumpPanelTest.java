/*
 * The pump job, through the app's own screens against the cloud stand-in: after the RF gateway
 * (HWG007FRF) is added by its code, the pump (HTP115FRF) is added by its code and joins through
 * the gateway (DeviceKindsTest's path); the home lists it, its panel (HTP115FRFFragment) opens, its
 * settings (HTP115FRFSettingsFragment) rename it and save (/app/device/sub/update); the home's
 * update closes the pump's panel too (its own rule), and the home lists the pump by its new name.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PumpPanelTest extends AppHost {
    /** Signs up, adds the RF gateway, then a sub device by its typed code (it joins through the gateway), back on the home. */
    static List<String> addSubDevice(String account, String model) throws Exception {
        List<String> steps = AddDeviceTest.addGateway(account);
        steps.addAll(Arrays.asList("tap btnAdd", "wait 1000", "tap ibClose", "wait 500", "tap btnScan", "wait 1000", "tap btnScanCode", "wait 1000",
                "tap btnCancel", "wait 500", "tap btnInput", "wait 1000", "type etVerifyCode " + model + "-0001", "tap btnNext", "wait 2000",
                "tap Connect the device", "tap btnNext", "wait 8000"));
        return steps;
    }

    @Test
    public void aPumpAddedThroughItsGatewayIsRenamedInItsSettings() throws Exception {
        List<String> steps = addSubDevice("pump-panel@example.com", "HTP115FRF");
        steps.addAll(Arrays.asList("tap Pump", "wait 2000", "# panel", "tap btnSettings", "wait 1500", "tap rlName", "wait 500",
                "type editText Well", "tap btnConfirm", "wait 500", "tap btnSave", "wait 2500"));
        String[] panel = {""};
        assertTrue(follow(StepChecks.withChecks(steps, line -> panel[0] = title())));
        assertTrue(panel[0], panel[0].startsWith("DeviceActivity / HTP115FRFFragment"));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Well", shownText("Well"));
    }
}
