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
}
