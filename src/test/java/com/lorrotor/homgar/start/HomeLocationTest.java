/*
 * The home location and weather job: home settings > location opens GoogleMapFragment; without
 * Play services on the phone it shows its sync panel, whose button asks the phone's location
 * (the phone's GPS gives its position, the fix step); the found place is saved to the home
 * (/app/member/appHome/update) after the user confirms, and the home page then shows the
 * place's weather instead of its no-location row (the host's phone has location on and allowed),
 * with the units' symbols; each row shows only its own texts. Moved to another place, the home
 * shows that place's weather.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.text.TextManager;
import text.StringKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class HomeLocationTest extends AppHost {
    @Test
    public void aFoundLocationIsSavedAndTheHomeShowsItsWeather() throws Exception {
        List<String> steps = signUp("location@example.com");
        // London, then Seville: each place has its own weather.
        steps.add("# no location");
        for (String place : new String[]{"51.5 -0.12", "37.39 -5.98"}) {
            steps.addAll(Arrays.asList("tap btnManageRoom", "wait 1000", "tap llHomeSettings", "wait 1500", "tap rlLocation",
                    "wait 1000", "fix " + place, "tap btnSync", "wait 1500",
                    "tap btnConfirm", "wait 1500", "back", "wait 1000", "back", "wait 3000", "# weather"));
        }
        List<String> found = new ArrayList<>();
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.equals("# no location")) {
                assertEquals(TextManager.TextLookup.getText(StringKey.SET_LOCATION_HINT), shownText("tvWeatherHint"));
                assertFalse(shown("tvTemperature"));
            } else {
                found.add(shownText("tvTemperature"));
            }
        })));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertNotEquals(found.get(0), found.get(1));
        assertTrue(found.get(1), found.get(1).matches("-?\\d+°C/-?\\d+°C"));
        assertTrue(shownText("tvWind"), shownText("tvWind").endsWith("km/h"));
        assertFalse(shown("tvWeatherHint"));
    }

    private boolean shown(String id) throws Exception {
        try {
            shownText(id);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
