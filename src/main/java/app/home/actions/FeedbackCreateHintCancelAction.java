/*
 * Run with the hint dialog, it cancels the feedback-create fragment's pending file choice by
 * passing null to its file chooser callback, and returns Unit.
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

public final class FeedbackCreateHintCancelAction extends Lambda implements Function1 {
    public final FeedbackCreateFragment feedbackCreateFragment;

    @Override
    public final Object invoke(Object obj) {
        // The dialog is only checked; it is not dismissed or otherwise used.
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        ValueCallback<Uri[]> valueCallback = feedbackCreateFragment.getFileChooserCallback();
        // The callback is read at call time, so a callback set on the fragment after construction
        // is the one answered.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        return Unit.INSTANCE;
    }

    public FeedbackCreateHintCancelAction(FeedbackCreateFragment feedbackCreateFragment) {
        super(1);
        this.feedbackCreateFragment = feedbackCreateFragment;
    }
}
