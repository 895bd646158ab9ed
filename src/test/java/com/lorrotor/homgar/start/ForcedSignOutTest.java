/*
 * The forced sign-out job: when the session ends on the server (here the account signs out from
 * another phone), the app's next request is refused (1001) and the app shows the forced-offline
 * hint with OK alone (DispatchRunnable 9); OK ends the session and opens the login screen. Signed
 * in again, a second forced sign-out shows the hint again.
 */
package com.lorrotor.homgar.start;

import android.app.Dialog;
import android.view.View;

import com.lorrotor.homgar.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ForcedSignOutTest extends AppHost {
    @Test
    public void eachForcedSignOutShowsItsHint() throws Exception {
        List<String> steps = signUp("forced@example.com");
        List<String> signedOut = Arrays.asList("# sign out elsewhere", "tap rbEvent", "wait 1500", "# the hint", "tap btnConfirm", "wait 1500",
                "# login");
        steps.addAll(signedOut);
        steps.addAll(Arrays.asList("type etPassword secret123", "tap btnLogin", "wait 3000"));
        steps.addAll(signedOut);
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.equals("# sign out elsewhere")) StepChecks.post("/auth/basic/app/logOut", "{}");
            else if (line.equals("# login")) assertEquals("LoginActivity / LoginFragment", title());
            else {
                assertTrue(title(), title().startsWith("MainActivity / MainFragment") && title().endsWith(" + 1 window(s) on top"));
                Dialog hint = ShadowDialog.getLatestDialog();
                assertEquals(View.GONE, hint.findViewById(R.id.btnCancel).getVisibility());
            }
        })));
    }
}
