/*
 * Dialog callback that opens the system Wi-Fi settings screen from the Wi-Fi main-device fragment;
 * it behaves the same as WifiSettingsHintAction.
 */
package app.adddevice;

import android.content.Intent;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class WifiSettingsDialogAction extends Lambda implements Function1 {
    public final AddMainDeviceWifiFragment fragment;

    public WifiSettingsDialogAction(AddMainDeviceWifiFragment aFragment) {
        super(1);
        this.fragment = aFragment;
    }

    @Override
    public final Object invoke(Object dialog) {
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        // The intent carries only the platform settings action and this flag, and the dialog
        // argument plays no part.
        intent.addFlags(268435456);
        this.fragment.startActivity(intent);
        return Unit.INSTANCE;
    }
}
