package app.home.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ValueCallback;

import com.lorrotor.homgar.ui.fragment.FaqFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Settings action of the FAQ screen's permission-denied hint: the pending file chooser ends
 * without a file, and this app's details page in the system settings opens, where the permission
 * can be granted.
 */
public final class FaqHintSettingsAction extends Lambda implements Function1 {
    public final FaqFragment fragment;

    public FaqHintSettingsAction(FaqFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object obj) {
        ValueCallback<Uri[]> valueCallback = fragment.getFilePathCallback();
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        Context context = fragment.requireContext();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return Unit.INSTANCE;
    }
}
