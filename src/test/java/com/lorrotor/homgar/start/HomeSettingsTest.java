/*
 * The home-settings job: from the main screen, the home menu (btnManageRoom) opens the current
 * home's settings (HomeSettingsFragment); its name row opens the name dialog, whose confirm
 * sends the new name to the server, and the main screen then shows it.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeSettingsTest extends AppHost {
    @Test
    public void theOwnerRenamesTheHomeAndTheMainScreenShowsTheNewName() throws Exception {
        List<String> steps = signUp("homesettings@example.com");
        steps.addAll(Arrays.asList("tap btnManageRoom", "wait 1000", "tap llHomeSettings", "wait 1500",
                "tap rlName", "wait 500", "type editText Cottage", "tap btnConfirm", "wait 1500"));
        steps.addAll(Arrays.asList("tap btnBack", "wait 1500"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Cottage", shownText("tvHome"));
    }
}
