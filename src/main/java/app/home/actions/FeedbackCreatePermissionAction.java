/*
 * Run with the hint dialog, it starts the feedback-create fragment's permission launcher with the
 * fragment's permissions field. The launcher must be assigned before this runs; if it is still
 * null the call throws an uninitialized-property exception naming requestPermissionLaunch.
 */
package app.home.actions;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.fragment.FeedbackCreateFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FeedbackCreatePermissionAction extends Lambda implements Function1 {
    public final FeedbackCreateFragment feedbackCreateFragment;

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        FeedbackCreateFragment feedbackCreateFragment = this.feedbackCreateFragment;
        // Both the launcher and the permissions are read from the fragment at call time, not
        // captured when the action is built.
        ActivityResultLauncher<String[]> launcher = feedbackCreateFragment.requestPermissionLaunch;
        if (launcher != null) {
            launcher.launch(feedbackCreateFragment.permissions);
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("requestPermissionLaunch");
        // Unreachable, since the helper above always throws; it only tells the Java compiler the
        // branch ends.
        throw null;
    }

    public FeedbackCreatePermissionAction(FeedbackCreateFragment feedbackCreateFragment) {
        super(1);
        this.feedbackCreateFragment = feedbackCreateFragment;
    }
}
