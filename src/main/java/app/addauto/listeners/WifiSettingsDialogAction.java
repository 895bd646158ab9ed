/*
 * Dialog action that opens the system Wi-Fi settings screen when a hint dialog's button runs it.
 * The dialog is only null-checked and is not dismissed here.
 */
package app.addauto.listeners;

import android.content.Intent;

import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoWifiFragment;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class WifiSettingsDialogAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final AddAutoWifiFragment fragment;

    public WifiSettingsDialogAction(AddAutoWifiFragment addAutoWifiFragment) {
        super(1);
        this.fragment = addAutoWifiFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public Unit invoke(HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task; the fragment must be
        // attached to a host when this runs, as Fragment.startActivity requires.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.fragment.startActivity(intent);
        return Unit.INSTANCE;
    }
}
