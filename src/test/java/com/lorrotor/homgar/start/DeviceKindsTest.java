/*
 * The catalogue's models, through the app's own screens against the cloud stand-in: the user adds
 * the RF gateway (HWG007FRF) by its code, then a valve timer (HTV103FRF) by its code, which the app
 * joins through that gateway (its parent, found by the gateway's supported sub devices; the
 * stand-in's gateway hears it while pairing); back on the home, which lists both, each opens its own native
 * panel: GatewayFragment for the gateway's model code, ControllerFragment for the valve timer's
 * pCode. This holds when the catalogue, ProductModel's numbers and DeviceNavigator's routes agree.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeviceKindsTest extends AppHost {
    @Test
    public void aGatewayAndAValveTimerAddedByTheirCodesOpenTheirOwnPanels() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("device-kinds@example.com");
        steps.addAll(Arrays.asList("tap btnAdd", "wait 1000", "tap ibClose", "wait 500", "tap btnScan", "wait 1000", "tap btnScanCode", "wait 1000",
                "tap btnCancel", "wait 500", "tap btnInput", "wait 1000", "type etVerifyCode HTV103FRF-0001", "tap btnNext", "wait 2000",
                "tap Connect the device", "tap btnNext", "wait 8000", "# home", "wait 2000",
                "tap Gateway", "wait 1500", "# panel", "back", "wait 1000", "tap Valve timer", "wait 2000", "# panel"));
        List<String> screens = new ArrayList<>();
        assertTrue(follow(StepChecks.withChecks(steps, line -> screens.add(title()))));
        assertEquals(3, screens.size());
        assertTrue(screens.get(0), screens.get(0).startsWith("MainActivity / MainFragment > HomeFragment"));
        assertTrue(screens.get(1), screens.get(1).startsWith("DeviceActivity / GatewayFragment"));
        assertTrue(screens.get(2), screens.get(2).startsWith("DeviceActivity / ControllerFragment"));
    }
}
