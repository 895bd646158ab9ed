/*
 * Dismisses the hint dialog and then opens the system notification settings for this app, falling
 * back to the app details screen. On API 26 and above the package goes in the platform extra keys,
 * on 25 and below in the keys app_package and app_uid. If starting the first intent throws, the
 * same intent object is reused with the details action and a package URI.
 */
package app.home.actions;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lorrotor.homgar.ui.fragment.SettingsFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NotificationSettingsAction extends Lambda implements Function1 {
    public final SettingsFragment settingsFragment;

    @Override
    public final Object invoke(Object obj) {
        HintDialog hintDialog = (HintDialog) obj;
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        hintDialog.dismiss();
        Intent intent = new Intent();
        // Added before the try, so both the first attempt and the fallback carry this flag.
        intent.addFlags(268435456);
        try {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            int i = Build.VERSION.SDK_INT;
            // For example SDK 30 takes this branch and SDK 24 the next; together the two tests
            // cover every level, so one of them always runs.
            if (i >= 26) {
                SettingsFragment settingsFragment2 = this.settingsFragment;
                intent.putExtra("android.provider.extra.APP_PACKAGE", settingsFragment2.getAppContext().getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID", this.settingsFragment.getAppContext().getApplicationInfo().uid);
            } else if (i <= 25) {
                SettingsFragment settingsFragment3 = this.settingsFragment;
                intent.putExtra("app_package", settingsFragment3.getAppContext().getPackageName());
                intent.putExtra("app_uid", this.settingsFragment.getAppContext().getApplicationInfo().uid);
            }
            // Inside the try, so an exception from starting the activity sends control to the
            // fallback below.
            this.settingsFragment.startActivity(intent);
        } catch (Exception unused) {
            // Only the action is replaced; the extras put in the try stay on the intent alongside
            // the new package extra and data.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            SettingsFragment settingsFragment4 = this.settingsFragment;
            intent.putExtra("package", settingsFragment4.getAppContext().getPackageName());
            // The data is a package-scheme URI built from the app's package name.
            intent.setData(Uri.fromParts("package", settingsFragment4.getAppContext().getPackageName(), null));
            // The first startActivity is inside the try, so a failure to launch falls back to this one.
            this.settingsFragment.startActivity(intent);
        }
        // Reached only after one of the starts succeeds; an exception from the fallback start is
        // not caught here and goes to the caller.
        return Unit.INSTANCE;
    }

    public NotificationSettingsAction(SettingsFragment settingsFragment) {
        super(1);
        this.settingsFragment = settingsFragment;
    }
}
