/*
 * The feedback job, through the app's own screens against the cloud stand-in: Me > FAQ opens the
 * FAQ page (WebActivity), whose feedback link calls the app's page bridge and opens the feedback
 * page, and its add button opens the page that writes one. The pages are the server's web pages
 * (under its h5/ path), which load in the screens' WebViews with the user's token; writing and
 * sending a feedback, and listing it, happen inside those pages, which Robolectric does not run,
 * so the test plays the page's part only where it calls the app.
 */
package com.lorrotor.homgar.start;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppHost {
    @Test
    public void aUserOpensTheFeedbackPagesFromMe() throws Exception {
        List<String> steps = signUp("tabs-feedback@example.com");
        steps.addAll(Arrays.asList("tap rbMe", "wait 1000", "tap FAQ", "wait 2000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("WebActivity / FaqFragment"));
        WebView faq = shown(R.id.wvFAQ);
        assertEquals("/h5/faq", Uri.parse(shadowOf(faq).getLastLoadedUrl()).getPath());

        // The FAQ page's feedback link.
        Object bridge = shadowOf(faq).getJavascriptInterface("homgarObject");
        bridge.getClass().getMethod("routeToFeedback").invoke(bridge);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertTrue(title(), title().startsWith("WebActivity / FeedbackFragment"));
        Uri list = Uri.parse(shadowOf((WebView) shown(R.id.wvFeedback)).getLastLoadedUrl());
        assertEquals("/h5/feedback", list.getPath());
        assertEquals(Business.INSTANCE.getMToken(), list.getQueryParameter("token"));

        shown(R.id.btnCreate).performClick();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertTrue(title(), title().startsWith("WebActivity / FeedbackCreateFragment"));
        assertEquals("Add feedback", ((TextView) shown(R.id.tvTitle)).getText().toString());
        Uri create = Uri.parse(shadowOf((WebView) shown(R.id.wvFeedback)).getLastLoadedUrl());
        assertEquals("/h5/feedback/create", create.getPath());
        assertEquals(Business.INSTANCE.getMToken(), create.getQueryParameter("token"));
    }

    /** The view with this id on the screen shown on top. */
    @SuppressWarnings("unchecked")
    private <T extends View> T shown(int id) {
        return (T) ((QMUIFragmentActivity) top()).currentFragment().requireView().findViewById(id);
    }
}
