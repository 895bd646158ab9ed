/*
 * The flow meter job, through the app's own screens against the cloud stand-in: the flow meter
 * (HCS008FRF) is added by its code and joins through the RF gateway added before it; the home
 * lists it, its panel (HCS008FRFFragment) opens, its settings (HCS008FRFSettingsFragment) rename it
 * (/app/device/sub/update), its customization's background picker takes a picture from the album
 * (the last tile, album, crop), Save uploads it to the object store and saves it as the device's
 * style, and back on its panel the new name shows on the picked picture.
 */
package com.lorrotor.homgar.start;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.lorrotor.homgar.R;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FlowMeterPanelTest extends AppHost {
    @Test
    public void aFlowMeterAddedThroughItsGatewayIsRenamedInItsSettings() throws Exception {
        List<String> steps = PumpPanelTest.addSubDevice("flow-meter-panel@example.com", "HCS008FRF");
        steps.addAll(Arrays.asList("tap Flow meter", "wait 2000", "# panel", "tap btnSettings", "wait 1500",
                "tap rlName", "wait 500", "type editText Mains", "tap btnConfirm", "wait 1500",
                "tap rlCustomization", "wait 1500", "tap btnBackground", "wait 2000", "tap ivBackground 2", "wait 800",
                "tap Account pic album", "wait 1500", "tap btnConfirm", "wait 3000", "tap qmui_bottom_sheet_cancel", "wait 1000",
                "tap btnPreViewSave", "wait 4000", "back", "wait 2500"));
        String[] panel = {""};
        PrintStream out = System.out;
        ByteArrayOutputStream log = StepChecks.copyOutput(out);
        try {
            assertTrue(follow(StepChecks.withChecks(steps, line -> panel[0] = title())));
        } finally {
            System.setOut(out);
        }
        assertTrue(panel[0], panel[0].startsWith("DeviceActivity / HCS008FRFFragment"));
        assertTrue(title(), title().startsWith("DeviceActivity / HCS008FRFFragment"));
        assertEquals("Mains", shownText("tvTitle"));
        // The picked picture went to the object store and became the device's style.
        assertTrue(log.toString(), log.toString().contains("object store: PUT 011/")
                && log.toString().matches("(?s).*sub/update \\{[^\\n]*\"style\":\"[^\"]*/oss/011/.*"));
        // The panel loads it back from the store as its background: the host's green picture under the mask.
        Bitmap shown = ((BitmapDrawable) top().findViewById(R.id.llContent).getBackground()).getBitmap();
        int p = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(p), Color.green(p) > Color.red(p) + 20 && Color.green(p) > Color.blue(p) + 20);
    }
}
