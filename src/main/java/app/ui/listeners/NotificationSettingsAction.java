/*
 * Callback for a HintDialog that dismisses the dialog and then tries to open this app's
 * notification settings. It fills in the package extras that the settings screen reads on the
 * running Android version. If starting that screen throws, it retries the same Intent as the app
 * details screen.
 */
package app.ui.listeners;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpHomeFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Opens the system notification settings for this app, falling back to the app details screen.
public final class NotificationSettingsAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final SpHomeFragment fragment;

    public NotificationSettingsAction(final SpHomeFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(final HintDialog hintDialog) {
        final HintDialog hintDialog2 = hintDialog;
        Intrinsics.checkNotNullParameter(hintDialog2, "it");
        // The dialog is dismissed first, so it is gone whichever settings screen opens, and also
        // if both starts fail.
        hintDialog2.dismiss();
        final Intent intent = new Intent();
        intent.addFlags(268435456);
        try {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // From API 26 the package name goes under android.provider.extra.APP_PACKAGE.
            if (Build.VERSION.SDK_INT >= 26) {
                final BaseFragment baseFragment = this.fragment;
                final SpHomeFragment.Companion companion = SpHomeFragment.Companion;
                intent.putExtra("android.provider.extra.APP_PACKAGE", baseFragment.getAppContext().getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID", this.fragment.getAppContext().getApplicationInfo().uid);
            }
            else if (Build.VERSION.SDK_INT <= 25) {
                final BaseFragment baseFragment2 = this.fragment;
                final SpHomeFragment.Companion companion2 = SpHomeFragment.Companion;
                intent.putExtra("app_package", baseFragment2.getAppContext().getPackageName());
                intent.putExtra("app_uid", this.fragment.getAppContext().getApplicationInfo().uid);
            }
            // If no activity handles this action, startActivity throws ActivityNotFoundException,
            // and the catch below turns that into the fallback.
            this.fragment.startActivity(intent);
        }
        catch (final Exception ex) {
            // The fallback target is the app details screen, which takes the "package" extra and
            // the package Uri; it opens when the notification settings cannot be started.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            final BaseFragment baseFragment3 = this.fragment;
            final SpHomeFragment.Companion companion3 = SpHomeFragment.Companion;
            intent.putExtra("package", baseFragment3.getAppContext().getPackageName());
            // The same Intent is reused, so the flag and the extras set above are still on it when
            // the fallback starts. The data Uri has the form package:<package name>.
            intent.setData(Uri.fromParts("package", baseFragment3.getAppContext().getPackageName(), null));
            // This second start is outside any try, so if it throws too, the exception leaves
            // invoke.
            this.fragment.startActivity(intent);
        }
        return Unit.INSTANCE;
    }
}
