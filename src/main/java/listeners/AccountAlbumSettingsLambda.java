package listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lorrotor.homgar.ui.fragment.account.AccountSettingsFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Settings button of the account screen's album and camera permission-denied hints: opens this app's details page in the
 * system settings, where the permission can be granted.
 */
public final class AccountAlbumSettingsLambda extends Lambda implements Function1 {
    public final AccountSettingsFragment fragment;

    public AccountAlbumSettingsLambda(AccountSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object dialog) {
        Context context = fragment.requireContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return Unit.INSTANCE;
    }
}
