/*
 * The area and account-binding jobs: China picked in the login screen's country list becomes the
 * area its label and the register screen show (Business.isoCode, which the labels read), an account
 * registers by phone in that area, and Me > account settings > e-mail binds an e-mail address by
 * the code sent to it (VerifyCodePresenter sends the signed-in account's token and area, as its
 * verify step does); the account settings then show the bound address. Changing it (the password
 * check's sign goes with the new address's code) shows the new one, and with both bound the
 * e-mail can be unlinked.
 */
package com.lorrotor.homgar.start;

import com.lorrotor.homgar.api.Business;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AreaAndBindEmailTest extends AppHost {
    @Test
    public void aPhoneAccountInChinaBindsAnEmail() throws Exception {
        List<String> steps = signUp("13800000002");
        // On the login screen, before Register.
        steps.addAll(steps.indexOf("tap tvRegister"), Arrays.asList("tap llCountry", "wait 1000", "tap China", "wait 1000", "# area"));
        steps.addAll(steps.indexOf("tap cbPolicy"), Arrays.asList("# area"));
        steps.addAll(Arrays.asList("tap rbMe", "wait 1000", "tap topLayout", "wait 1000", "tap rlAccountMail", "wait 1000",
                "type etEmailAddress bob@example.com", "tap btn_send_code", "wait 1500", "type edit_text_view {code}", "wait 1500",
                "# bound", "tap rlAccountMail", "wait 1000", "tap btn_change_email", "wait 1000", "type etPassword secret123",
                "tap btn_next_code", "wait 1500", "type etEmailAddress carl@example.com", "tap btn_send_code", "wait 1500",
                "type edit_text_view {code}", "wait 1500", "# changed",
                "tap rlAccountMail", "wait 1000", "tap txt_unbind", "tap btnConfirm", "wait 1500"));
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.equals("# area")) assertEquals("China +86", shownText("tvCountry"));
            else assertEquals(line.equals("# bound") ? "bob@example.com" : "carl@example.com", shownText("tvAccountMail"));
        })));
        // Both bound, the e-mail could be unlinked again.
        assertTrue(title(), title().startsWith("MainActivity / AccountSettingsFragment"));
        assertEquals("", Business.INSTANCE.getMUser().getEmail());
    }
}
