/*
 * The catalogue's models, through the app's own screens against the cloud stand-in: the user adds
 * the RF gateway (HWG007FRF) and the Wi-Fi socket (HWG004WRF) by their codes; the home lists both,
 * and each opens its own native panel (GatewayFragment for the gateway's model code, HWG004WRFFragment
 * for the socket's own part, its sub device 1), which holds when the catalogue, ProductModel's
 * numbers and DeviceNavigator's routes agree.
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
    public void devicesOfTwoKindsAddedByTheirCodesOpenTheirOwnPanels() throws Exception {
        List<String> steps = new ArrayList<>(signUp("device-kinds@example.com"));
        for (String code : new String[]{"HWG007FRF-0001", "HWG004WRF-0001"})
            steps.addAll(Arrays.asList("tap btnAdd", "wait 1000", "tap btnScan", "wait 1000", "tap btnScanCode", "wait 1000",
                    "tap btnInput", "wait 1000", "type etVerifyCode " + code, "tap btnNext", "wait 1500",
                    "tap Connect the device", "tap btnNext", "wait 1500", "back", "wait 1500"));
        steps.addAll(Arrays.asList("tap Gateway", "wait 1500", "# panel", "back", "wait 1000",
                "tap Wi-Fi socket", "wait 1500", "# panel"));
        List<String> panels = new ArrayList<>();
        assertTrue(follow(StepChecks.withChecks(steps, line -> panels.add(title()))));
        assertEquals(2, panels.size());
        assertTrue(panels.get(0), panels.get(0).startsWith("DeviceActivity / GatewayFragment"));
        assertTrue(panels.get(1), panels.get(1).startsWith("DeviceActivity / HWG004WRFFragment"));
    }
}
