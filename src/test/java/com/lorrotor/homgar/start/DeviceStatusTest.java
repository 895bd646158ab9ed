/*
 * The device-status job, through the app's own screens against the cloud stand-in: a gateway added
 * by its code (AddDeviceTest's path) and a valve timer paired through it (SubDeviceTest's path)
 * are both online, since the stand-in answers their status (/app/device/multipleDeviceStatus:
 * "connected" 1, the gateway's state and the valve's under "D01", each port with its own online
 * head), so the valve's panel takes a command (an offline one gets the "device offline" hint);
 * watering started there (controlWorkMode, whose answer is the new status) shows on the valve's
 * home card, which the card shows only while both are online.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeviceStatusTest extends AppHost {
    @Test
    public void aGatewayAndItsValveTimerAreOnlineAndACommandShowsOnTheHome() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("device-status@example.com");
        steps.addAll(Arrays.asList("tap tvName", "wait 2000", "tap Add device", "wait 1500", "tap HTV103FRF", "wait 1500",
                "tap btnNext", "wait 8000", "back", "wait 3000", "tap Valve timer", "wait 2000", "tap btnContinuous",
                "wait 1000", "tap btnConfirm", "wait 2000", "back", "wait 2000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Status watering", shownText("tvImgValue1"));
    }
}
