/*
 * The log-out job: from the main screen the Me tab opens the account settings (MeFragment >
 * AccountSettingsFragment), where a profile picture picked from the album is uploaded to the object
 * store and becomes the user's photo (the avatar job); then Log out ends the session on the server
 * and lands on the login screen with the account filled in; logging in again with it loads the
 * account's home from the server (LoginFragment's home-list, home and device steps) and shows it
 * on the main screen.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogoutTest extends AppHost {
    @Test
    public void aUserLogsOutAndLogsInAgain() throws Exception {
        List<String> steps = signUp("logout@example.com");
        steps.addAll(Arrays.asList("tap rbMe", "wait 1000", "tap topLayout", "wait 1000",
                "tap rlProfilePic", "wait 800", "tap Account pic album", "wait 1000", "tap btnConfirm", "wait 4000", "# photo",
                "tap btnLogout", "wait 2000", "type etPassword secret123", "tap btnLogin", "wait 4000"));
        assertTrue(follow(StepChecks.withChecks(steps, line ->
                assertTrue(Business.INSTANCE.getMUser().getPhoto(), Business.INSTANCE.getMUser().getPhoto().contains("/oss/010/")))));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Garden", shownText("tvHome"));
    }
}
