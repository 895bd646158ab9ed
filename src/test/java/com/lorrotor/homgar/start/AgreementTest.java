/*
 * The agreement job at the start: the User Agreement dialog's link opens the agreement page, and
 * coming back shows the one dialog again (the launcher animation replays when the screen shows
 * again; the start navigates once). Agreeing stores the agreed version where the start's check
 * reads it (SplashActivity.showAgreement), so the next start goes to the login screen without
 * asking again.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;

import app.text.PreferenceDelegate;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AgreementTest extends AppHost {
    @Test
    public void theAgreedVersionIsKeptAcrossARestart() throws Exception {
        List<String> steps = Arrays.asList("wait 3000", "tap User Agreement", "wait 1500", "# the agreement page",
                "back", "wait 3000", "# the one dialog again", "tap btnConfirm", "wait 1000", "restart", "wait 3000");
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.equals("# the agreement page")) assertTrue(title(), title().startsWith("WebActivity / PrivacyAndAgreementFragment"));
            else assertEquals("SplashActivity + 1 window(s) on top", title());
        })));
        assertEquals("LoginActivity / LoginFragment", title());
        String key = Business.INSTANCE.getSHARE_AREA() + "_" + Business.INSTANCE.getSHARE_TARGET() + "agree_ver";
        assertEquals("1", PreferenceDelegate.preferences.getString(key, ""));
    }
}
