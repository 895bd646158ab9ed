/*
 * The home-management job: the main screen's home list (llHome) > Homes (HomeManagementFragment)
 * > add (CreateHomeFragment with its back button) creates a second home on the server and opens
 * its settings; back on the main screen, picking it in the home list (lvHome) switches to it.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeManagementTest extends AppHost {
    @Test
    public void theUserCreatesASecondHomeAndSwitchesToIt() throws Exception {
        List<String> steps = signUp("homemanagement@example.com");
        steps.addAll(Arrays.asList("tap llHome", "wait 1000", "tap llManage", "wait 1500",
                "tap btnAdd", "wait 1000", "type etName Orchard", "tap btnConfirm", "wait 2500"));
        steps.addAll(Arrays.asList("tap btnCancel", "wait 500", "tap btnBack", "wait 1500", "tap btnBack", "wait 1500",
                "tap llHome", "wait 1000", "tap Orchard", "wait 3000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Orchard", shownText("tvHome"));
    }
}
