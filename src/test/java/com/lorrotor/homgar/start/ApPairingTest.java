/*
 * The AP pairing job, through the app's own screens against the cloud stand-in: from the home's
 * add button the user picks a Wi-Fi product whose add steps pair it through its own access point
 * (the Wi-Fi step, joining the device's network, pairing), gives the home Wi-Fi's password, joins
 * the device's network in the Wi-Fi settings (the host plays the phone), and the device in pairing
 * (the stand-in's) takes the Wi-Fi settings over UDP and answers with its iotId. The device is
 * bound as the product the user picked; the user keeps its name (Cancel in its name dialog), its
 * page opens, and the home lists it.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApPairingTest extends AppHost {
    static final String PRODUCT = "Display console V7";

    /** Signs up, picks the product in the add screen's list and passes its Wi-Fi step (password, Bluetooth on). */
    static List<String> wifiStep(String account, String product) throws Exception {
        List<String> steps = signUp(account);
        steps.addAll(Arrays.asList("tap btnAdd", "wait 1500", "# the auto search's Bluetooth dialog takes the touches: closed",
                "tap ibClose", "wait 500", "tap " + product, "wait 1500",
                "type etPassword secret123", "tap btnNext", "wait 500",
                "# Bluetooth is off: the hint's Settings, where the user turns it on", "tap btnConfirm", "tap btnNext"));
        return steps;
    }

    /** The Wi-Fi settings the stand-in's device in pairing was given carry the phone's network and its password. */
    @SuppressWarnings("unchecked")
    static void assertDeviceGotWifiSettings() {
        String settings = ((Supplier<String>) System.getProperties().get("homgar.start.pairing")).get();
        assertTrue(settings, settings.contains("Garden-WiFi") && settings.contains("secret123"));
    }

    @Test
    public void aDevicePairedThroughItsAccessPointIsBoundAsTheProductPicked() throws Exception {
        List<String> steps = wifiStep("ap-pairing@example.com", PRODUCT);
        steps.addAll(Arrays.asList("wait 1000",
                "# the phone joins the device's network", "tap btnNext", "wait 1000", "tap btnNext", "wait 4000",
                "tap btnCancel", "wait 1500", "# the device's page", "back", "wait 1500"));
        String[] page = new String[1];
        assertTrue(follow(StepChecks.withChecks(steps, line -> page[0] = title())));
        assertDeviceGotWifiSettings();
        assertTrue(page[0], page[0].startsWith("DeviceActivity"));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals(PRODUCT, shownText("tvName"));
    }
}
