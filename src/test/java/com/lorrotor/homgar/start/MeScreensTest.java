/*
 * The Me tab's own screens: smart speakers lists the server's speakers, Help opens the support
 * page (outside the app, as SpMeFragment's twin row), About shows the app's version and its update check shows no
 * update dialog when the server's updateMode is 0, a theme picked in Settings > Theme is the theme of the
 * screens opened after it, and Settings > Language > Deutsch reports the language once
 * (info/set), closes its loading window and marks Deutsch, the language kept for the next start.
 */
package com.lorrotor.homgar.start;

import android.util.TypedValue;
import android.widget.ListView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.LanguageBean;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import app.text.PreferenceDelegate;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MeScreensTest extends AppHost {
    @Test
    public void theMeScreensEndAsTheirCodeMeans() throws Exception {
        List<String> steps = signUp("me-screens@example.com");
        steps.addAll(Arrays.asList("tap rbMe", "wait 1000", "tap rlSmartSpeaker", "wait 1500", "# speakers", "back", "wait 500",
                "tap rlHelp", "wait 1000", "tap rlAbout", "wait 1000", "tap rlCheckUpdate", "wait 1500", "# about", "back", "wait 500",
                "tap rlSettings", "wait 1000", "tap rlTheme", "wait 1000", "tap tlTheme3", "wait 500", "back", "wait 500", "back",
                "wait 500", "tap FAQ", "wait 2000", "# theme", "back", "wait 1000", "tap rlSettings", "wait 1000", "tap rlLanguage",
                "wait 1500", "tap Deutsch", "wait 4000"));
        PrintStream out = System.out;
        ByteArrayOutputStream seen = StepChecks.copyOutput(out);
        try {
            assertTrue(follow(StepChecks.withChecks(steps, line -> {
                if (line.equals("# speakers")) {
                    assertEquals("MainActivity / SmartSpeakerListFragment", title());
                    ListView list = ((QMUIFragmentActivity) top()).currentFragment().requireView().findViewById(R.id.lvSmartSpeaker);
                    assertEquals(1, list.getAdapter().getCount());
                } else if (line.equals("# about")) {
                    // No update dialog over the page.
                    assertEquals("MainActivity / AboutFragment", title());
                    assertFalse(Business.INSTANCE.getHasUpgrade());
                    assertEquals("Version " + top().getPackageManager().getPackageInfo(top().getPackageName(), 0).versionName,
                            shownText("tvVersion"));
                } else {
                    TypedValue color = new TypedValue();
                    top().getTheme().resolveAttribute(R.attr.app_background_color, color, true);
                    assertEquals(0xFFFFF3E6, color.data);
                }
            })));
        } finally {
            System.setOut(out);
        }
        String log = seen.toString();
        assertTrue(log.contains("(leaves the app: Intent { act=android.intent.action.VIEW dat=https://www.vendor.example/"));
        assertEquals(1, log.split("POST /app/member/user/info/set").length - 1);
        // The loading window closed and the list marks Deutsch.
        assertEquals("MainActivity / LanguageFragment", title());
        ListView languages = ((QMUIFragmentActivity) top()).currentFragment().requireView().findViewById(R.id.lvLanguage);
        assertTrue(((LanguageBean) languages.getAdapter().getItem(1)).isSelected());
        assertEquals("de", Business.INSTANCE.getLanguage());
        assertTrue(PreferenceDelegate.preferences.getString("language_bean", "").contains("\"de\""));
    }
}
