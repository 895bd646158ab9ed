/*
 * Dialog callback that closes the hint dialog and sends the user to the system notification
 * settings for this app. It first tries the app-notification settings action with the extras each
 * platform level expects. If starting that throws, it retries with the app details settings screen
 * for the same package.
 */
package app.home.actions;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Action that dismisses the hint dialog and opens the system notification settings screen for the app.
 */
public final class OpenNotificationSettingsAction extends Lambda implements Function1 {

    public final HomeFragment fragment;

    public OpenNotificationSettingsAction(HomeFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        Intrinsics.checkNotNullParameter(it, "it");
        // Dismissed first, so the dialog is gone whether or not a settings screen opens.
        it.dismiss();
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the settings screen start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // API 26 and later read the package from the provider extra keys, while 25 and earlier
            // read app_package and app_uid.
            if (Build.VERSION.SDK_INT >= 26) {
                HomeFragment homeFragment = fragment;
                intent.putExtra("android.provider.extra.APP_PACKAGE", homeFragment.getAppContext().getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID", fragment.getAppContext().getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT <= 25) {
                HomeFragment homeFragment = fragment;
                intent.putExtra("app_package", homeFragment.getAppContext().getPackageName());
                intent.putExtra("app_uid", fragment.getAppContext().getApplicationInfo().uid);
            }
            fragment.startActivity(intent);
        } catch (Exception e) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            HomeFragment homeFragment = fragment;
            intent.putExtra("package", homeFragment.getAppContext().getPackageName());
            intent.setData(Uri.fromParts("package", homeFragment.getAppContext().getPackageName(), null));
            fragment.startActivity(intent);
        }
        return Unit.INSTANCE;
    }
}
