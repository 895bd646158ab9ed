/*
 * The home location and weather job: home settings > location opens GoogleMapFragment; without
 * Play services on the phone it shows its sync panel, whose button asks the phone's location
 * (the phone's GPS gives its position, the fix step); the found place is saved to the home
 * (/app/member/appHome/update) after the user confirms, and the home page then shows the
 * place's weather instead of its no-location row (the host's phone has location on and allowed).
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeLocationTest extends AppHost {
    @Test
    public void aFoundLocationIsSavedAndTheHomeShowsItsWeather() throws Exception {
        List<String> steps = signUp("location@example.com");
        steps.addAll(Arrays.asList("tap btnManageRoom", "wait 1000", "tap llHomeSettings", "wait 1500", "tap rlLocation",
                "wait 1000", "fix 51.5 -0.12", "tap btnSync", "wait 1500",
                "tap btnConfirm", "wait 1500", "back", "wait 1000", "back", "wait 3000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertFalse(shownText("tvTemperature").isEmpty());
    }
}
