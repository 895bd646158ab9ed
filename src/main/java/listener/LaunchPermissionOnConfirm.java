package listener;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Confirm callback that asks for the fragment's camera permissions.
 */
public final class LaunchPermissionOnConfirm extends j_2 implements l_2 {
    public final BackgroundSelectFragment fragment;

    public LaunchPermissionOnConfirm(BackgroundSelectFragment backgroundSelectFragment) {
        super(1);
        this.fragment = backgroundSelectFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        i_2.f((HintDialog) obj, "it");
        ActivityResultLauncher launcher = this.fragment.requestPermissionLaunch;
        // The launcher must be registered before this dialog can be confirmed, or the click ends
        // in an exception.
        if (launcher == null) {
            i_2.l("requestPermissionLaunch");
            throw null;
        }
        launcher.launch(this.fragment.cameraPermissions);
        return m_2.a;
    }
}
