package listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lorrotor.homgar.ui.fragment.device.BackgroundSelectFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Settings button of the background screen's album and camera permission-denied hints: opens this app's details page in
 * the system settings, where the permission can be granted.
 */
public final class LaunchAlbumSettingsOnConfirm extends Lambda implements Function1 {
    public final BackgroundSelectFragment fragment;

    public LaunchAlbumSettingsOnConfirm(BackgroundSelectFragment backgroundSelectFragment) {
        super(1);
        this.fragment = backgroundSelectFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((HintDialog) obj, "it");
        Context context = this.fragment.requireContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return Unit.INSTANCE;
    }
}
