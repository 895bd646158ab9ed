/*
 * Asks again for the album permissions when the hint is confirmed, through the fragment's
 * permission launcher; the grant or denial arrives in that launcher's own callback, not here.
 */
package listeners;

import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Confirm button of the account screen's album permission hint: asks for storagePermissions again.
 */
public final class AccountAlbumPermissionLambda extends Lambda implements Function1 {
    public final AccountSettingsFragment fragment;

    public AccountAlbumPermissionLambda(AccountSettingsFragment fragment) {
        // super(1) declares the one parameter, the dialog passed to invoke.
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object dialog) {
        fragment.getRequestPermissionLaunch().launch(fragment.getStoragePermissions());
        return Unit.INSTANCE;
    }
}
