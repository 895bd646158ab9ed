/*
 * The app settings' theme job: Me > settings > theme, a picked theme is kept by the activities
 * started after it (each applies the stored theme_flag when it is created), so the theme screen
 * still marks it when it is opened again after another activity (the add-device screens) ran.
 */
package com.lorrotor.homgar.start;

import android.view.View;

import com.lorrotor.homgar.R;

import org.junit.Test;

import java.util.List;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ThemeTest extends AppHost {
    @Test
    public void aPickedThemeStaysAfterAnotherActivityStarts() throws Exception {
        List<String> steps = signUp("theme@example.com");
        List<String> openTheme = Arrays.asList("tap rbMe", "wait 1000", "tap rlSettings", "wait 1000", "tap rlTheme", "wait 1000");
        steps.addAll(openTheme);
        steps.addAll(Arrays.asList("tap tlTheme3", "wait 500", "back", "wait 500", "back", "wait 500", "tap rbHome", "wait 500",
                "tap btnAdd", "wait 1500", "back", "wait 1000"));
        steps.addAll(openTheme);
        assertTrue(follow(steps));
        assertEquals("MainActivity / ThemeSettingsFragment", title());
        assertEquals(View.VISIBLE, top().findViewById(R.id.ivSelected3).getVisibility());
        assertEquals(View.INVISIBLE, top().findViewById(R.id.ivSelected1).getVisibility());
    }
}
