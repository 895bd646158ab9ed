/*
 * The sensor job, through the app's own screens against the cloud stand-in: the pool thermometer
 * (HCS0528ARF) is added by its code and joins through the RF gateway added before it; the home
 * lists it, its panel (HCS0528ARFFragment) opens, its settings rename it (/app/device/sub/update)
 * and its panel shows the new name; its history opens the server's record page (ChartWebActivity,
 * Business.getNewRecordUrl) for its temperature series.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.ui.activity.ChartWebActivity;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SensorPanelTest extends AppHost {
    @Test
    public void aSensorAddedThroughItsGatewayIsRenamedAndOpensItsHistory() throws Exception {
        List<String> steps = PumpPanelTest.addSubDevice("sensor-panel@example.com", "HCS0528ARF");
        steps.addAll(Arrays.asList("tap Air sensor", "wait 2000", "tap btnSettings", "wait 1500",
                "tap rlName", "wait 500", "type editText Pool", "tap btnConfirm", "wait 1500", "back", "wait 1500", "# panel",
                "tap clHistory", "wait 1500"));
        String[] name = {""};
        assertTrue(follow(StepChecks.withChecks(steps, line -> name[0] = title() + ": " + shownText("tvTitle"))));
        assertTrue(name[0], name[0].startsWith("DeviceActivity / HCS0528ARFFragment") && name[0].endsWith(": Pool"));
        String url = shadowOf(((ChartWebActivity) top()).getWebView()).getLastLoadedUrl();
        assertTrue(url, url.contains("/h5/newRecord?") && url.contains("temperature"));
    }
}
