/*
 * The forgot-password job: the login screen's Forgot password opens RetrieveActivity with the
 * account filled in (RetrieveFragment), the emailed code is entered (RetrieveVerifyCodeFragment),
 * a new password is set (RetrievePasswordFragment and ResetPasswordPresenter), and the app is back
 * on the login screen, where the new password logs in to the main screen with the account's home.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ResetPasswordTest extends AppHost {
    @Test
    public void aUserResetsAForgottenPasswordAndLogsInWithIt() throws Exception {
        List<String> steps = signUp("forgot@example.com");
        steps.addAll(Arrays.asList("tap rbMe", "wait 1000", "tap topLayout", "wait 1000", "tap btnLogout", "wait 2000",
                "tap tvRetrieve", "wait 1000", "tap btnCode", "wait 2000", "type edit_text_view {code}", "wait 2000",
                "type etPassword newpass789", "tap btnOk", "wait 2000",
                "type etPassword newpass789", "tap btnLogin", "wait 4000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Garden", shownText("tvHome"));
    }
}
