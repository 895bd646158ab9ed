package contract;

import com.lorrotor.homgar.bean.BleDeviceInfo;

import app.base.BaseView;

/**
 * The screen that adds (or replaces) a Bluetooth sub-device of a gateway.
 */
public interface AddChildBleView extends BaseView {
    /** Whether the device found may now be added. */
    void onAddCheckResult(boolean result);

    /** A new device answered. */
    void onDeviceDetected(String did);

    /** The device that replaces an old one answered. */
    void onDeviceAttached(String did);

    /** This device is no longer wanted over Bluetooth. */
    void onDeviceRemoved(BleDeviceInfo delRemoveDevice);

    /** The device is stored in the home. */
    void onAddDeviceCleared();
}
