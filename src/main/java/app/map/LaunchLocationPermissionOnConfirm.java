package app.map;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.fragment.GoogleMapFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Confirm callback that asks again for the map screen's location permissions.
 */
public final class LaunchLocationPermissionOnConfirm extends Lambda implements Function1 {
    public final GoogleMapFragment fragment;

    public LaunchLocationPermissionOnConfirm(GoogleMapFragment googleMapFragment) {
        super(1);
        this.fragment = googleMapFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        ActivityResultLauncher launcher = this.fragment.requestPermissionLaunch;
        // The launcher is registered in onCreate, before this dialog can be confirmed.
        if (launcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("requestPermissionLaunch");
            throw null;
        }
        launcher.launch(this.fragment.getPermissions());
        return Unit.INSTANCE;
    }
}
