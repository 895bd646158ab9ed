package app.home.actions;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.fragment.FeedbackFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

/**
 * Dialog action that launches the fragment's permission request.
 */
public final class FeedbackPermissionRequestAction extends qi.j_2 implements pi.l_2 {

    public final FeedbackFragment fragment;

    public FeedbackPermissionRequestAction(FeedbackFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog hintDialog = (HintDialog) o;
        qi.i_2.f(hintDialog, "it");
        FeedbackFragment fragment = this.fragment;
        ActivityResultLauncher launcher = fragment.requestPermissionLauncher;
        // If the launcher was never set, this path ends in a throw instead of silently skipping
        // the request.
        if (launcher == null) {
            qi.i_2.l("requestPermissionLaunch");
            throw null;
        }
        launcher.launch(fragment.requiredPermissions);
        return fi.m_2.a;
    }
}
