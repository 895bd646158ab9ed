/*
 * The start job, through the app's own screens as the host runs them (AppHost) against the cloud
 * stand-in: the app starts at SplashActivity, loads its texts from the stand-in, moves on to
 * LoginActivity (its quick guide first), and the login screen opens the registration screen, each
 * step through QMUI's navigation between the app's activities and fragments.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHost {
    @Test
    public void theAppStartsAtTheLoginScreenAndOpensRegistration() throws Exception {
        assertTrue(follow(Arrays.asList("wait 3000", "tap btnBack", "wait 1000", "tap tvRegister", "wait 1000")));
        assertEquals("RegisterActivity / RegisterFragment", title());
    }
}
