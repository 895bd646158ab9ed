/*
 * The flow meter job, through the app's own screens against the cloud stand-in: the flow meter
 * (HCS008FRF) is added by its code and joins through the RF gateway added before it; the home
 * lists it, its panel (HCS008FRFFragment) opens, its settings (HCS008FRFSettingsFragment) rename it
 * (/app/device/sub/update), and back on its panel the new name shows.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FlowMeterPanelTest extends AppHost {
    @Test
    public void aFlowMeterAddedThroughItsGatewayIsRenamedInItsSettings() throws Exception {
        List<String> steps = PumpPanelTest.addSubDevice("flow-meter-panel@example.com", "HCS008FRF");
        steps.addAll(Arrays.asList("tap Flow meter", "wait 2000", "# panel", "tap btnSettings", "wait 1500",
                "tap rlName", "wait 500", "type editText Mains", "tap btnConfirm", "wait 1500", "back", "wait 1500"));
        String[] panel = {""};
        assertTrue(follow(StepChecks.withChecks(steps, line -> panel[0] = title())));
        assertTrue(panel[0], panel[0].startsWith("DeviceActivity / HCS008FRFFragment"));
        assertTrue(title(), title().startsWith("DeviceActivity / HCS008FRFFragment"));
        assertEquals("Mains", shownText("tvTitle"));
    }
}
