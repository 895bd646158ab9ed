/*
 * Runs one of two navigation actions for the main-device add screen, chosen by mode. Mode 0 packs
 * the fragment's Wi-Fi add state into a Bundle: the branch, a fixed type 0, SSID, password, BSSID,
 * local IP, the add config and the scanned devices. It then replaces the current fragment with an
 * AddMainDeviceTimeoutFragment that carries the Bundle, marks the timeout as shown, and stops and
 * resets the presenter. Any other mode pops the fragment off the back stack. The required values
 * are checked in a fixed order, and the first missing one aborts the whole action.
 */
package app.adddevice;

import android.os.Bundle;

import com.lorrotor.homgar.bean.AddWifiDevBean;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceTimeoutFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;
import kotlin.jvm.internal.Intrinsics;

public final class AddMainDeviceTimeoutLauncher implements Runnable {
    public final AddMainDeviceFragment fragment;

    public AddMainDeviceTimeoutLauncher(AddMainDeviceFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    AddMainDeviceFragment fragment = this.fragment;
                    AddMainDeviceFragment.Companion companion = AddMainDeviceFragment.Companion;
                    Intrinsics.checkNotNullParameter(fragment, "this$0");
                    Bundle bundle = new Bundle();
                    bundle.putInt("add_device_branch", fragment.addDeviceBranch);
                    // The type is always 0 here, whatever state the fragment is in.
                    bundle.putInt("type", 0);
                    String str = fragment.ssid;
                    // The nested checks run in this order: ssid, password, bssid, localIp, then
                    // addWifiDevBean. The first null value throws an
                    // UninitializedPropertyAccessException with the name given below, and nothing
                    // is started. For example, with ssid set but password null, the error names
                    // "mPassword".
                    if (str != null) {
                        bundle.putString("ssid", str);
                        String str2 = fragment.password;
                        if (str2 != null) {
                            bundle.putString("password", str2);
                            String str3 = fragment.bssid;
                            if (str3 != null) {
                                bundle.putString("bssid", str3);
                                String str4 = fragment.localIp;
                                if (str4 != null) {
                                    bundle.putString("localIP", str4);
                                    // The config is put without a null check, so a null config is
                                    // passed on unchanged.
                                    bundle.putParcelable("add_device_config", fragment.config);
                                    AddWifiDevBean addWifiDevBean = fragment.addWifiDevBean;
                                    if (addWifiDevBean != null) {
                                        bundle.putParcelableArrayList("scanDevs", addWifiDevBean.getScanDevBeans());
                                        AddMainDeviceTimeoutFragment addMainDeviceTimeoutFragment = new AddMainDeviceTimeoutFragment();
                                        addMainDeviceTimeoutFragment.setArguments(bundle);
                                        // The new screen replaces this one. The flag and the
                                        // presenter stop and reset follow only after it has been
                                        // started.
                                        fragment.startFragmentAndDestroyCurrent(addMainDeviceTimeoutFragment);
                                        fragment.showTimeout = true;
                                        fragment.getPresenter().stop();
                                        fragment.getPresenter().reset();
                                        return;
                                    }
                                    Intrinsics.throwUninitializedPropertyAccessException("addWifiDevBean");
                                    throw null;
                                }
                                Intrinsics.throwUninitializedPropertyAccessException("mLocalIp");
                                throw null;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("mBssid");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mPassword");
                        throw null;
                    }
                    // Reached when ssid is null, before any other value is read.
                    Intrinsics.throwUninitializedPropertyAccessException("mSsid");
                    throw null;
                }
            default:
                {
                    QMUIFragment fragment = this.fragment;
                    Intrinsics.checkNotNullParameter(fragment, "this$0");
                    AddMainDeviceFragment.Companion companion = AddMainDeviceFragment.Companion;
                    // Pops the back stack without touching the presenter or showTimeout.
                    fragment.popBackStack();
                    return;
                }
        }
    }

    /**
     * 0 selects the timeout navigation; every other value selects the back-stack pop.
     */
    public final int mode;
}
