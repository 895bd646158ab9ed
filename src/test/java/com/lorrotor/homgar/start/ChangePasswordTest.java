/*
 * The change-password job: Me tab > account settings > Change password (ChangePasswordFragment and
 * PasswordChangePresenter) sends the current and the new password; the app then logs out to the
 * login screen, where the old password is refused (the login screen stays) and the new one logs in
 * to the main screen with the account's home.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChangePasswordTest extends AppHost {
    @Test
    public void aUserChangesTheirPasswordAndLogsInWithTheNewOne() throws Exception {
        List<String> steps = signUp("change@example.com");
        steps.addAll(Arrays.asList("tap rbMe", "wait 1000", "tap topLayout", "wait 1000", "tap rlChangePassword", "wait 1000",
                "type etOldPassword secret123", "type etNewPassword secret456", "tap Confirm", "wait 2000",
                // The old password is refused: the login screen stays, so its field is there for the next try.
                "type etPassword secret123", "tap btnLogin", "wait 2000",
                "type etPassword secret456", "tap btnLogin", "wait 4000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Garden", shownText("tvHome"));
    }
}
