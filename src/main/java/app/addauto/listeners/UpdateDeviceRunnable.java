/*
 * Runnable that refreshes the fragment's list row for the device being added; BleSearchCallback
 * posts it to the UI thread with mode 1. mode picks the status handed to the adapter. Both
 * branches look up the row by the fragment's addNowPosition when run executes, not when the
 * runnable was made.
 */
package app.addauto.listeners;

import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.ui.fragment.addDevice.addAuto.AddAutoMainFragment;

import app.ui.adapter.AddAutoMainDeviceAdapter;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateDeviceRunnable implements Runnable {
    /**
     * Set once in the constructor; 0 selects status 7, and every other value selects status 5.
     */
    public final int mode;
    public final AddAutoMainFragment fragment;
    public final BleAutoDeviceBean device;

    public UpdateDeviceRunnable(int i, BleAutoDeviceBean bleAutoDeviceBean, AddAutoMainFragment addAutoMainFragment) {
        this.mode = i;
        this.fragment = addAutoMainFragment;
        this.device = bleAutoDeviceBean;
    }

    @Override
    public final void run() {
        // mode 0 refreshes the item with status 7, any other mode with status 5
        switch (this.mode) {
            case 0:
                AddAutoMainFragment fragment = this.fragment;
                BleAutoDeviceBean device = this.device;
                AddAutoMainFragment.Companion companion = AddAutoMainFragment.Companion;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                AddAutoMainDeviceAdapter deviceAdapter = fragment.deviceAdapter;
                if (deviceAdapter != null) {
                    // Read when run executes: if addNowPosition was cleared after posting, as
                    // DeviceErrorAction does, checkNotNull throws NullPointerException.
                    Integer position = fragment.addNowPosition;
                    Intrinsics.checkNotNull(position);
                    deviceAdapter.updateItem(device, position, 7);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("deviceAdapter");
                throw null;
            default:
                AddAutoMainFragment fragment2 = this.fragment;
                BleAutoDeviceBean device2 = this.device;
                Intrinsics.checkNotNullParameter(fragment2, "this$0");
                // Only this branch null-checks the device; mode 0 passes it to updateItem
                // unchecked.
                Intrinsics.checkNotNullParameter(device2, "$addNowDevice");
                AddAutoMainDeviceAdapter deviceAdapter2 = fragment2.deviceAdapter;
                if (deviceAdapter2 != null) {
                    Integer position2 = fragment2.addNowPosition;
                    Intrinsics.checkNotNull(position2);
                    deviceAdapter2.updateItem(device2, position2, 5);
                    return;
                }
                // An unset adapter throws UninitializedPropertyAccessException in either branch
                // rather than skipping the refresh.
                Intrinsics.throwUninitializedPropertyAccessException("deviceAdapter");
                throw null;
        }
    }
}
