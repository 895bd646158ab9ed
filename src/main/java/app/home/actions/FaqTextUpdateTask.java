/*
 * A Runnable that applies one string to the fragment's UI, chosen by mode: mode 0 sends it as a
 * feedback id to a script function in the web view, any other mode sets it as the title text. Both
 * paths need their view assigned first and throw an uninitialized-property exception otherwise.
 */
package app.home.actions;

import android.webkit.WebView;
import android.widget.TextView;

import com.lorrotor.homgar.ui.fragment.FaqFragment;

import kotlin.jvm.internal.Intrinsics;

public final class FaqTextUpdateTask implements Runnable {
    /**
     * 0 selects the web view call; every other value, such as 1, selects the title update.
     */
    public final int mode;
    public final FaqFragment faqFragment;
    public final String payload;

    @Override
    public final void run() {
        // The switch reads the mode fixed at construction, so one task instance always takes the
        // same path.
        switch (mode) {
            case 0:
                FaqFragment faqFragment = this.faqFragment;
                String feedbackId = payload;
                int i = FaqFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(faqFragment, "this$0");
                Intrinsics.checkNotNullParameter(feedbackId, "$feedbackId");
                WebView webView = faqFragment.webView;
                if (webView != null) {
                    // escape backslashes and quotes so the id stays inside the JS string literal
                    String escapedId = feedbackId.replace("\\", "\\\\").replace("'", "\\'");
                    // For example an id of ab'c becomes ab\'c, and the page runs
                    // javascript:window.feedback.sendUnReadFeedback('ab\'c').
                    webView.loadUrl("javascript:window.feedback.sendUnReadFeedback('" + escapedId + "')");
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("wvFAQ");
                    throw null;
                }
            default:
                FaqFragment faqFragment2 = this.faqFragment;
                String title = payload;
                Intrinsics.checkNotNullParameter(faqFragment2, "this$0");
                Intrinsics.checkNotNullParameter(title, "$title");
                TextView textView = faqFragment2.tvTitle;
                if (textView != null) {
                    // No escaping is needed here, as setText shows the string as plain text.
                    textView.setText(title);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tvTitle");
                    throw null;
                }
        }
    }

    /**
     * Arguments are fragment, string, mode; the string is the feedback id for mode 0 and the title
     * otherwise.
     */
    public FaqTextUpdateTask(FaqFragment faqFragment, String str, int i) {
        this.mode = i;
        this.faqFragment = faqFragment;
        this.payload = str;
    }
}
