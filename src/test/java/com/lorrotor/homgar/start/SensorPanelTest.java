/*
 * The sensor job, through the app's own screens against the cloud stand-in: the pool thermometer
 * (HCS0528ARF) is added by its code and joins through the RF gateway added before it; the home
 * lists it, its panel (HCS0528ARFFragment) opens, its settings rename it (/app/device/sub/update)
 * and its panel shows the new name; its history opens the server's record page (ChartWebActivity,
 * Business.getNewRecordUrl) for its temperature series, and the page's call for its series picker
 * (the homgarObject bridge's openSelect, on WebView's own thread) shows the picker.
 */
package com.lorrotor.homgar.start;

import android.app.Dialog;

import com.lorrotor.homgar.bean.UrlData;
import com.lorrotor.homgar.ui.activity.ChartWebActivity;
import com.lorrotor.homgar.ui.widget.dialog.WebSelectDialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SensorPanelTest extends AppHost {
    @Test
    public void aSensorAddedThroughItsGatewayIsRenamedAndOpensItsHistory() throws Exception {
        List<String> steps = PumpPanelTest.addSubDevice("sensor-panel@example.com", "HCS0528ARF");
        steps.addAll(Arrays.asList("tap Air sensor", "wait 2000", "tap btnSettings", "wait 1500",
                "tap rlName", "wait 500", "type editText Pool", "tap btnConfirm", "wait 1500", "back", "wait 1500", "# panel",
                "tap clHistory", "wait 1500", "# the page opens its picker", "wait 1000"));
        String[] name = {""};
        Throwable[] failed = {null};
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.equals("# panel")) {
                name[0] = title() + ": " + shownText("tvTitle");
                return;
            }
            // WebView runs the page's bridge calls on a thread of its own, which has no looper.
            ChartWebActivity chart = (ChartWebActivity) top();
            UrlData series = chart.getUrlDataList().get(0);
            ChartWebActivity.JsBridge bridge = (ChartWebActivity.JsBridge) shadowOf(chart.getWebView()).getJavascriptInterface("homgarObject");
            Thread call = new Thread(() -> {
                try {
                    bridge.openSelect(series.getMid(), String.valueOf(series.getAddr()), String.valueOf(series.getPort().getPort()), series.getPort().getType());
                } catch (Throwable e) {
                    failed[0] = e;
                }
            });
            call.start();
            call.join();
        })));
        assertTrue(name[0], name[0].startsWith("DeviceActivity / HCS0528ARFFragment") && name[0].endsWith(": Pool"));
        String url = shadowOf(((ChartWebActivity) top()).getWebView()).getLastLoadedUrl();
        assertTrue(url, url.contains("/h5/newRecord?") && url.contains("temperature"));
        assertNull(failed[0]);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(picker), picker instanceof WebSelectDialog && picker.isShowing());
    }
}
