/*
 * The Wi-Fi smart config job, through the app's own screens against the cloud stand-in: from the
 * home's add button the user picks a Wi-Fi product whose add steps pair it by smart config (the
 * Wi-Fi step, then the search), gives the home Wi-Fi's password, and the device in pairing (the
 * stand-in's) reads the network settings the phone sends (the settings frame, to the multicast
 * group set to this machine) and answers on the phone's port with what it is. The user adds the
 * device found, it is bound as that model, and the home lists it.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WifiPairingTest extends AppHost {
    static final String PRODUCT = "Display console V2";

    @Test
    public void aDeviceFoundBySmartConfigIsBoundAndListed() throws Exception {
        List<String> steps = ApPairingTest.wifiStep("wifi-pairing@example.com", PRODUCT);
        steps.addAll(Arrays.asList("wait 3000",
                "# the device found", "tap btnConfirm", "wait 2000", "# its name", "tap btnConfirm", "wait 2500",
                "# the device's page", "back", "wait 1500"));
        String[] seen = new String[3];
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.contains("found")) seen[0] = shownText("tvHint");
            else if (line.contains("name")) seen[1] = shownText("editText");
            else seen[2] = title();
        })));
        ApPairingTest.assertDeviceGotWifiSettings();
        assertTrue(seen[0], seen[0].contains(PRODUCT));
        assertEquals(PRODUCT, seen[1]);
        assertTrue(seen[2], seen[2].startsWith("DeviceActivity / HWS019WRF_V2Fragment"));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals(PRODUCT, shownText("tvName"));
    }

    @Test
    public void aPasswordWithAnAccentedLetterStartsTheSearch() throws Exception {
        List<String> steps = ApPairingTest.wifiStep("wifi-accent@example.com", PRODUCT);
        steps.replaceAll(step -> step.replace("secret123", "s\u00e9cret123"));
        steps.add("wait 1000");
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("SmartConfigActivity / AddMainDeviceFragment"));
    }
}
