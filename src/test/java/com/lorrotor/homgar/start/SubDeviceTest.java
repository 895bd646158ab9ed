/*
 * The RF sub-device job, through the app's own screens against the cloud stand-in: on the panel of
 * a gateway added by its code, the add tile leads to the gateway's sub-device models
 * (ChildDeviceSelectFragment); picking the valve timer shows its add step (AddSubDeviceStepFragment),
 * whose Next puts the gateway in pairing (/app/device/sub/search); the wait (AddSubDeviceFragment)
 * ends when the gateway reports the new sub device, and the gateway's panel shows it.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SubDeviceTest extends AppHost {
    @Test
    public void aSubDevicePairedThroughItsGatewayShowsOnTheGatewaysPanel() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("sub-device@example.com");
        steps.addAll(Arrays.asList("tap tvName", "wait 2000", "tap Add device", "wait 1500", "tap HTV103FRF", "wait 1500",
                "tap btnNext", "wait 8000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("DeviceActivity / GatewayFragment"));
        assertEquals("Valve timer", shownText("tvName"));
    }
}
