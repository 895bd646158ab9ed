package app.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClimateCalcTest {
    @Test
    public void comfortLevelFollowsTheStepTableAndTheUnit() {
        // 95 °F is 35 °C: past the table's end, so the line's inverse gives 35.0 back.
        assertEquals(35.0f, ClimateCalc.lookupLevel(100, 95f, 0), 0.001f);
        assertEquals(95.0f, ClimateCalc.lookupLevel(100, 95f, 1), 0.001f);
        // 2.5 °C at humidity 100 lies halfway between the 2 °C and 3 °C entries.
        assertEquals(2.5f, ClimateCalc.lookupLevel(100, 36.5f, 0), 0.001f);
        // 1 °C or less has no level.
        assertEquals(-1f, ClimateCalc.lookupLevel(100, 33.8f, 0), 0.0f);
    }
}
