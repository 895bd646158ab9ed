/*
 * The device-status job, through the app's own screens against the cloud stand-in: a gateway added
 * by its code (AddDeviceTest's path) is online, since the stand-in answers its status
 * (/app/device/multipleDeviceStatus: "connected" 1 and its state, which the app parses into its
 * panels); on its panel (GatewayFragment) the add tile then leads on to choosing the sub device
 * (SmartConfigActivity) instead of the "device offline" hint an offline gateway gets.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class DeviceStatusTest extends AppHost {
    @Test
    public void anAddedGatewayIsOnlineAndTakesSubDevices() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("device-status@example.com");
        steps.addAll(Arrays.asList("tap tvName", "wait 2000", "tap Add device", "wait 1500"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("SmartConfigActivity"));
    }
}
