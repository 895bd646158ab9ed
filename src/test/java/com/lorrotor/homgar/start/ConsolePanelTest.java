/*
 * The display console job, through the app's own screens against the cloud stand-in: a display
 * console (HWS388WRF_V7, a Wi-Fi main device whose own part is its sub device 1) joins the home
 * (put into the stand-in as a pairing would); the home lists it, its panel (HWS388WRF_V7Fragment) opens, its settings
 * (HWS388WRF_V7SettingsFragment) rename it (/app/device/main/update) and the home shows the new name.
 * The console joins while the first home's settings are open; the app, started again, lists it.
 * In a home with a gateway (put into the stand-in), the V7 and the V3 consoles, then a weather console (HWS388WRF), are added
 * through the app's own AP pairing steps, each named in its name dialog (an empty name is refused):
 * each page opens online under its new name and the home lists the consoles Online. The home opens
 * the weather console's panel (HWS388WRFFragment), whose settings lead to the alarm list
 * (AlarmListFragment); an alarm added there is saved (/app/device/sub/update) and listed.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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

    /** From the home, product's AP steps (the first meets the Bluetooth dialog and hint); its name dialog refuses an empty name, then takes name. */
    private static List<String> apAdd(String product, boolean first, String name) {
        List<String> steps = new ArrayList<>(Arrays.asList("tap btnAdd", "wait 1500"));
        if (first) steps.addAll(Arrays.asList("tap ibClose", "wait 500"));
        steps.addAll(Arrays.asList("tap " + product, "wait 1500", "type etPassword secret123", "tap btnNext", "wait 500"));
        if (first) steps.addAll(Arrays.asList("tap btnConfirm", "tap btnNext"));
        steps.addAll(Arrays.asList("wait 1000", "tap btnNext", "wait 1000", "tap btnNext", "wait 4000", "type editText", "tap btnConfirm", "# refused", "wait 1000",
                "type editText " + name, "tap btnConfirm", "wait 2500", "# page", "back", "wait 1500"));
        return steps;
    }

    @Test
    public void consolesAddedThroughTheAppAreNamedAndOnlineAndAWeatherConsoleSavesAnAlarm() throws Exception {
        List<String> steps = new ArrayList<>(signUp("weather-console@example.com"));
        steps.add(steps.indexOf("tap btnCancel"), "# a gateway joins the new home");
        steps.addAll(apAdd("Display console V7", true, "Porch"));
        steps.addAll(apAdd("Display console V3", false, "Shed"));
        steps.addAll(Arrays.asList("# home", "tap Shed", "wait 1500", "# page", "back", "wait 1500"));
        steps.addAll(apAdd("Weather console", false, "Roof"));
        steps.addAll(Arrays.asList("tap Roof", "wait 2000", "# panel", "tap btnSettings", "wait 1500", "tap rlAlarm", "wait 1500", "# alarms",
                "tap btnAdd", "wait 1500", "tap btnSave", "wait 2000"));
        List<String> seen = new ArrayList<>();
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.startsWith("# a gateway")) StepChecks.post("/app/device/main/add", "{\"hid\":\"" + Business.INSTANCE.getMHome().getHid() + "\",\"model\":\"HWG007FRF\"}");
            else if (line.equals("# refused")) assertTrue(title(), title().endsWith("window(s) on top"));
            else if (line.equals("# page")) seen.add(title() + ": " + shownText("tvTitle") + (title().contains("V3") ? ", " + shownText("tvState") : ""));
            else if (line.equals("# home")) seen.add(shownText("tvName 2") + " " + shownText("tvOpen 2"));
            else seen.add(title());
        })));
        assertEquals("DeviceActivity / HWS388WRF_V7Fragment: Porch", seen.get(0));
        assertTrue(seen.get(1), seen.get(1).startsWith("DeviceActivity / HIS019WRF_V3Fragment: Shed, ") && seen.get(1).endsWith(", Online"));
        assertEquals(Arrays.asList("Porch Online", seen.get(1), "DeviceActivity / HWS388WRFFragment: Roof"), seen.subList(2, 5));
        assertTrue(seen.get(5), seen.get(5).startsWith("DeviceActivity / HWS388WRFFragment"));
        assertTrue(seen.get(6), seen.get(6).startsWith("DeviceActivity / AlarmListFragment"));
        assertTrue(title(), title().startsWith("DeviceActivity / AlarmListFragment"));
        assertEquals("08:00", shownText("tvTime"));
    }

    @Test
    public void aWeatherConsoleSavesAPickedPictureAsItsBackground() throws Exception {
        List<String> steps = new ArrayList<>(signUp("weather-console-bg@example.com"));
        steps.addAll(apAdd("Weather console", true, "Roof"));
        steps.addAll(Arrays.asList("tap Roof", "wait 2000", "tap btnSettings", "wait 1500", "tap rlCustomization", "wait 1500",
                "tap btnBackground", "wait 2000", "tap ivBackground 2", "wait 800", "tap Account pic album", "wait 1500",
                "tap btnConfirm", "wait 3000", "tap qmui_bottom_sheet_cancel", "wait 1000", "tap btnPreViewSave", "wait 4000"));
        PrintStream out = System.out;
        ByteArrayOutputStream log = StepChecks.copyOutput(out);
        try {
            assertTrue(follow(steps));
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("object store: PUT background.png/"));
        assertTrue(title(), title().startsWith("DeviceActivity / HWS388WRFSettingsFragment"));
    }
}
