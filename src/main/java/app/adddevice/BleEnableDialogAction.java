/*
 * Dialog callback that starts turning Bluetooth on for the Wi-Fi main-device setup fragment. It
 * ignores the dialog argument and returns Kotlin Unit, so it fits a Kotlin one-argument function
 * slot.
 */
package app.adddevice;

import android.content.Intent;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;

import ble2.BleHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class BleEnableDialogAction extends Lambda implements Function1 {
    public final AddMainDeviceWifiFragment fragment;

    public BleEnableDialogAction(AddMainDeviceWifiFragment aFragment) {
        super(1);
        this.fragment = aFragment;
    }

    @Override
    public final Object invoke(Object dialog) {
        // From API level 31 the request goes through the fragment's settingsLauncher. Older levels
        // call release() on the BleHelper instance, which enables Bluetooth directly.
        if (Build.VERSION.SDK_INT >= 31) {
            // The string is the platform's Bluetooth enable-request action, so the system shows
            // its own prompt and the outcome comes back through whatever callback was registered
            // with the launcher.
            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            ActivityResultLauncher<Intent> controller0 = fragment.settingsLauncher;
            controller0.launch(intent);
        } else {
            BleHelper.provider.getInstance().release();
        }
        return Unit.INSTANCE;
    }
}
