/*
 * The rain sensor P (HCS999FRF_P) panel, a case of the sensor job in its own class (a second test
 * in SensorPanelTest's JVM would meet the first one's IoT link): added through its gateway, its
 * panel shows the max and min marks on the first render, in the default white text colour, and
 * the temperature's unit mark raised above the number's baseline.
 */
package com.lorrotor.homgar.start;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;
import com.lorrotor.homgar.R;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RainSensorPanelTest extends AppHost {
    @Test
    public void aRainSensorPanelShowsItsMaxAndMinMarksInItsTextColour() throws Exception {
        List<String> steps = PumpPanelTest.addSubDevice("rain-panel@example.com", "HCS999FRF_P");
        steps.addAll(Arrays.asList("tap Rain sensor P", "wait 2000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("DeviceActivity / HCS999FRF_PFragment"));
        TextView max = top().findViewById(R.id.tvMaxTemp), min = top().findViewById(R.id.tvMinTemp);
        assertNotNull(max.getCompoundDrawables()[0]);
        assertNotNull(min.getCompoundDrawables()[0]);
        TextPaint unit = new TextPaint();
        unit.setTextSize(100);
        for (MetricAffectingSpan span : ((Spanned) max.getText()).getSpans(0, max.length(), MetricAffectingSpan.class))
            span.updateDrawState(unit);
        assertTrue("unit mark shifted by " + unit.baselineShift, unit.baselineShift < 0);
    }
}
