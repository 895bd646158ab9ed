/*
 * Dialog action that sends the user to the system Wi-Fi settings when run from a hint dialog. The
 * dialog itself is only null-checked and left as it is.
 */
package app.addauto.listeners;

import android.content.Intent;

import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoWifiFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class WifiSettingsRetryAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final AddAutoWifiFragment fragment;

    public WifiSettingsRetryAction(AddAutoWifiFragment addAutoWifiFragment) {
        super(1);
        this.fragment = addAutoWifiFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        // The new-task flag launches settings as a separate task; startActivity goes through the
        // fragment, which must still be attached to its host at that moment.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.fragment.startActivity(intent);
        return Unit.INSTANCE;
    }
}
