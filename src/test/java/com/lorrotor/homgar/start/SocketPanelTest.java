/*
 * The socket jobs, through the app's own screens against the cloud stand-in: each socket's switch
 * sends the command (/app/device/controlWorkMode), which the stand-in makes the socket's status;
 * the socket reports its new state over the IoT link, and its open panel shows it, on and then off.
 * The RF socket (HCS003FRF) joins through the gateway (PumpPanelTest's path; its panel waits for
 * that report); the Wi-Fi socket (HWG004WRF) is added by its code (AddDeviceTest's path: it reports
 * in over the IoT link and is named) and opens on its panel (HWG004WRFFragment). A display console
 * joins the home too (put into the stand-in as its pairing would); after the Wi-Fi socket's rename,
 * the home and the device manager list each Wi-Fi device once (its own part is shown by its card),
 * online, by its name.
 */
package com.lorrotor.homgar.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrotor.homgar.api.Business;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.text.TextManager;
import text.StringKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SocketPanelTest extends AppHost {
    @Test
    public void eachSocketShowsItsNewStateWhileItsPanelStaysOpen() throws Exception {
        List<String> steps = PumpPanelTest.addSubDevice("socket-panel@example.com", "HCS003FRF");
        steps.add(steps.indexOf("tap btnCancel"), "# a console joins the new home");
        steps.addAll(Arrays.asList("tap RF socket", "wait 2000", "tap btnCtrl", "wait 2000", "# RF socket on", "tap btnCtrl",
                "wait 2000", "# RF socket off", "back", "wait 1500",
                "tap btnAdd", "wait 1000", "tap ibClose", "wait 500", "tap btnScan", "wait 1000", "tap btnScanCode", "wait 1000",
                "tap btnCancel", "wait 500", "tap btnInput", "wait 1000", "type etVerifyCode HWG004WRF-0001", "tap btnNext", "wait 1500",
                "tap Connect the device", "tap btnNext", "wait 5000", "tap btnConfirm", "wait 1500", "tap btnCancel", "wait 500",
                "tap btnCtrl", "wait 2000", "# Wi-Fi socket on", "tap btnCtrl", "wait 2000", "# Wi-Fi socket off",
                "tap btnSettings", "wait 1500", "tap rlName", "wait 500", "type editText Plug", "tap btnConfirm",
                "wait 1500", "back", "wait 1000", "back", "wait 2000", "# home", "tap btnManageRoom", "wait 1000", "tap llDeviceManager",
                "wait 1500", "# manager"));
        List<String> shown = new ArrayList<>();
        List<List<String>> listed = new ArrayList<>();
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.startsWith("# a console")) {
                StepChecks.post("/app/device/main/add", "{\"hid\":\"" + Business.INSTANCE.getMHome().getHid() + "\",\"model\":\"HWS388WRF_V7\"}");
            } else if (line.contains("socket")) {
                shown.add(title().split(" ")[2] + " " + shownText("tvStatus"));
            } else {
                listed.add(shown(top().getWindow().getDecorView(), line.equals("# home") ? "tvName" : "text_device_name"));
                assertEquals(-1, shown(top().getWindow().getDecorView(), null).indexOf(TextManager.TextLookup.getText(StringKey.STATUS_OFFLINE)));
            }
        })));
        String[] expected = {"HCS003FRFFragment .*On", "HCS003FRFFragment .*Off", "HWG004WRFFragment .*On", "HWG004WRFFragment .*Off"};
        for (int i = 0; i < expected.length; i++) assertTrue(shown.toString(), shown.get(i).matches(expected[i]));
        for (List<String> names : listed)
            assertTrue(names.toString(), Collections.frequency(names, "Display console V7") == 1 && Collections.frequency(names, "Plug") == 1
                    && !names.contains("Wi-Fi socket"));
    }

    /** The texts of the shown text views with this id name (any id name when null). */
    private static List<String> shown(View view, String id) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && (id == null || view.getId() > 0 && id.equals(view.getResources().getResourceEntryName(view.getId()))))
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(shown(((ViewGroup) view).getChildAt(i), id));
        return texts;
    }
}
