/*
 * Dialog callback that starts the feedback fragment's runtime permission request. It passes the
 * permission set the fragment reports as required, and the results come back through the callback
 * the launcher was registered with.
 */
package app.home.actions;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.fragment.FeedbackFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Dialog action that launches the fragment's permission request.
 */
public final class FeedbackPermissionRequestAction extends Lambda implements Function1 {

    public final FeedbackFragment fragment;

    public FeedbackPermissionRequestAction(FeedbackFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        FeedbackFragment fragment = this.fragment;
        ActivityResultLauncher launcher = fragment.requestPermissionLauncher;
        // The launcher is a late-initialised property. If the dialog fires before the fragment
        // assigned it, this throws UninitializedPropertyAccessException rather than a
        // NullPointerException.
        if (launcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("requestPermissionLaunch");
            throw null;
        }
        // The launch happens on every dialog press; nothing here checks whether the permissions
        // were already granted.
        launcher.launch(fragment.getRequiredPermissions());
        return Unit.INSTANCE;
    }
}
