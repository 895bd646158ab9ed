/*
 * Hint callback that sends the user to the system Wi-Fi settings screen through the fragment's
 * startActivity. It ignores its argument and returns Kotlin Unit.
 */
package app.adddevice;

import android.content.Intent;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class WifiSettingsHintAction extends Lambda implements Function1 {
    public final AddMainDeviceWifiFragment fragment;

    public WifiSettingsHintAction(AddMainDeviceWifiFragment aFragment) {
        super(1);
        this.fragment = aFragment;
    }

    @Override
    public final Object invoke(Object hint) {
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        intent.addFlags(268435456);
        // No result is requested: the settings screen is launched and nothing is read back.
        this.fragment.startActivity(intent);
        return Unit.INSTANCE;
    }
}
