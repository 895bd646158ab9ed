package listener;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Confirm callback for a HintDialog that uses the same permission launcher as
 * LaunchPermissionOnConfirm, but passes the fragment's album permission set.
 */
public final class LaunchSecondPermissionOnConfirm extends Lambda implements Function1 {
    public final BackgroundSelectFragment fragment;

    public LaunchSecondPermissionOnConfirm(BackgroundSelectFragment backgroundSelectFragment) {
        super(1);
        this.fragment = backgroundSelectFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        ActivityResultLauncher launcher = this.fragment.requestPermissionLaunch;
        // The launcher must already be assigned; if it is not,
        // UninitializedPropertyAccessException is thrown before anything is requested.
        if (launcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("requestPermissionLaunch");
            throw null;
        }
        // Because there is one shared launcher, its single registered result callback receives
        // both camera and album results.
        launcher.launch(this.fragment.getAlbumPermissions());
        return Unit.INSTANCE;
    }
}
