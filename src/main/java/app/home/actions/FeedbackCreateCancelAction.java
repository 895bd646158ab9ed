/*
 * Given the hint dialog, hands null to the feedback-create fragment's file chooser callback so the
 * pending file selection finishes with nothing chosen; with no callback held the call is skipped.
 * Returns Unit so it works as a Kotlin one-argument function.
 */
package app.home.actions;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.lorrotor.homgar.ui.fragment.FeedbackCreateFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FeedbackCreateCancelAction extends Lambda implements Function1 {
    public final FeedbackCreateFragment feedbackCreateFragment;

    @Override
    public final Object invoke(Object obj) {
        // A null or wrongly typed argument throws here, before the callback is read.
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        ValueCallback<Uri[]> valueCallback = feedbackCreateFragment.getFileChooserCallback();
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        return Unit.INSTANCE;
    }

    public FeedbackCreateCancelAction(FeedbackCreateFragment feedbackCreateFragment) {
        super(1);
        this.feedbackCreateFragment = feedbackCreateFragment;
    }
}
