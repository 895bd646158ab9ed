/*
 * The display console job, through the app's own screens against the cloud stand-in: a display
 * console (HWS388WRF_V7, a Wi-Fi main device whose own part is its sub device 1) joins the home
 * (put into the stand-in as the Wi-Fi pairing would: the add flow stops on the phone's Wi-Fi step
 * here); the home lists it, its panel (HWS388WRF_V7Fragment) opens, its settings
 * (HWS388WRF_V7SettingsFragment) rename it (/app/device/main/update) and the home shows the new name.
 * The console joins while the first home's settings are open; the app, started again, lists it.
 * A weather console (HWS388WRF) is added through the app's own AP pairing steps; the home opens its
 * panel (HWS388WRFFragment), whose settings lead to the alarm list (AlarmListFragment); an alarm
 * added there is saved (/app/device/sub/update) and listed.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConsolePanelTest extends AppHost {
    @Test
    public void aDisplayConsoleOpensFromTheHomeAndItsSettingsRenameIt() throws Exception {
        List<String> steps = new ArrayList<>(signUp("console-panel@example.com"));
        steps.add(steps.indexOf("tap btnCancel"), "# a console joins the new home");
        steps.addAll(Arrays.asList("restart", "wait 4000", "tap Display console V7", "wait 2000", "# panel", "tap btnSettings", "wait 1500",
                "tap rlName", "wait 500", "type editText Porch", "tap btnConfirm", "wait 1500", "back", "wait 1000", "back", "wait 1500", "# home"));
        String[] panel = {"", ""};
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.startsWith("# a console")) {
                StepChecks.post("/app/device/main/add", "{\"hid\":\"" + Business.INSTANCE.getMHome().getHid() + "\",\"model\":\"HWS388WRF_V7\"}");
                return;
            }
            if (line.equals("# panel")) panel[0] = title();
            else panel[1] = title() + ": " + shownText("tvName");
        })));
        assertTrue(panel[0], panel[0].startsWith("DeviceActivity / HWS388WRF_V7Fragment"));
        assertTrue(panel[1], panel[1].startsWith("MainActivity / MainFragment > HomeFragment") && panel[1].endsWith(": Porch"));
    }

    @Test
    public void aWeatherConsoleAddedThroughTheAppOpensItsPanelAndSavesAnAlarm() throws Exception {
        List<String> steps = ApPairingTest.wifiStep("weather-console@example.com", "Weather console");
        steps.addAll(Arrays.asList("wait 1000", "tap btnNext", "wait 1000", "tap btnNext", "wait 4000", "back", "wait 1500",
                "tap Weather console", "wait 2000", "# panel", "tap btnSettings", "wait 1500", "tap rlAlarm", "wait 1500", "# alarms",
                "tap btnAdd", "wait 1500", "tap btnSave", "wait 2000"));
        String[] seen = {"", ""};
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.equals("# panel")) seen[0] = title();
            if (line.equals("# alarms")) seen[1] = title();
        })));
        assertTrue(seen[0], seen[0].startsWith("DeviceActivity / HWS388WRFFragment"));
        assertTrue(seen[1], seen[1].startsWith("DeviceActivity / AlarmListFragment"));
        assertTrue(title(), title().startsWith("DeviceActivity / AlarmListFragment"));
        assertEquals("08:00", shownText("tvTime"));
    }
}
