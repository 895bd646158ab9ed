package app.device.mvp;

import com.lorrotor.homgar.bean.BleDeviceInfo;

import app.base.BaseView;

/**
 * BLE device callbacks for the info bean, status text, connection flag and name.
 */
public interface BleDeviceView extends BaseView {
    void onBleDeviceInfo(BleDeviceInfo bleDeviceInfo);
    void onStatusChanged(String status);
    void onConnectChanged(boolean connected);
    void onDeviceName(String name);

    /** A BLE sub-device was added to the home under did: the add screen connects to it. */
    default void onMessage(String did) {
    }
}
