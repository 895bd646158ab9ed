/*
 * The device-panel job, through the app's own screens against the cloud stand-in: after adding a
 * gateway by its code (AddDeviceTest's path), the user opens it from the home's device list on its
 * native panel (DeviceActivity / GatewayFragment), goes to its settings (GatewaySettingsFragment),
 * renames it in the name dialog (sent with /app/device/main/update), and back on the main screen
 * the home's device list shows the new name (its cards in the home's refresh, no empty room's add button over them).
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class DevicePanelTest extends AppHost {
    @Test
    public void aDeviceRenamedOnItsPanelShowsItsNewNameInTheHome() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("device-panel@example.com");
        steps.addAll(Arrays.asList("tap tvName", "wait 1500", "tap btnSettings", "wait 1500", "tap rlName", "wait 500",
                "type editText Shed", "tap btnConfirm", "wait 1500", "back", "wait 500", "back", "wait 1500"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Shed", shownText("tvName"));
        // The refresh holds the cards: no empty refresh's text, no empty room's add button over them.
        for (String over : new String[]{"The content view in SmartRefreshLayout is empty", "btnAddDevice"})
            assertThrows(over, IllegalStateException.class, () -> shownText(over));
    }
}
