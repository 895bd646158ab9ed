/*
 * Cancelling this dialog pops the Wi-Fi main-device fragment off the back stack.
 */
package app.adddevice;

import android.content.DialogInterface;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

public final class WifiCancelListener implements DialogInterface.OnCancelListener {
    public final AddMainDeviceWifiFragment fragment;

    public WifiCancelListener(AddMainDeviceWifiFragment aFragment) {
        this.fragment = aFragment;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        QMUIFragment aFragment = this.fragment;
        AddMainDeviceWifiFragment.Companion companion = AddMainDeviceWifiFragment.Companion;
        // This runs when the dialog is cancelled, such as by the back key, not on a plain
        // dismiss() in code, which leaves the fragment in place.
        aFragment.popBackStack();
    }
}
