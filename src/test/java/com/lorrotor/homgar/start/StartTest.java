/*
 * The start job, through the app's own screens as the host runs them (AppHost) against the cloud
 * stand-in: the app starts at SplashActivity, loads its texts from the stand-in, shows the user
 * agreement and the quick guide, registers an account by its emailed code, logs in with it,
 * creates the first home and shows it on the main screen, each step through QMUI's navigation
 * between the app's activities and fragments.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHost {
    @Test
    public void aNewUserRegistersLogsInAndSeesTheirHome() throws Exception {
        assertTrue(follow(signUp("start@example.com")));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Garden", shownText("tvHome"));
    }
}
