/*
 * Confirming the camera hint launches the fragment's permission request with its camera
 * permissions; the launcher's own callback handles the grant or denial, so invoke just returns
 * Unit.
 */
package listeners;

import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Confirm button of the account screen's camera permission hint: asks for cameraPermissions again.
 */
public final class AccountCameraPermissionLambda extends Lambda implements Function1 {
    public final AccountSettingsFragment fragment;

    public AccountCameraPermissionLambda(AccountSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object dialog) {
        // The dialog argument goes unused, and nothing here dismisses it.
        fragment.getRequestPermissionLaunch().launch(fragment.getCameraPermissions());
        return Unit.INSTANCE;
    }
}
