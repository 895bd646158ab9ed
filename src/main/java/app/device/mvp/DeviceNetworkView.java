package app.device.mvp;

import com.lorrotor.homgar.smartPlus.bean.DeviceBean;

import app.base.BaseView;

/**
 * What DeviceNetworkPresenter reports to its screen while a device joins the network.
 */
public interface DeviceNetworkView extends BaseView {
    void onAddDeviceFailed(String iotId);

    void onDeviceError(String mid, String iotId, String name);

    void showDevice(DeviceBean device);

    /** The Wi-Fi name a device reports over BLE; the add screen has nothing to show for it. */
    default void showName(String name) {
    }

    /** The server registered the device: mid is its id, iotId its IoT id. */
    void onDeviceAdded(String mid, String iotId);

    /** The device mid keeps the name it was given (saved, or unchanged): the add ends. */
    void onDeviceNamed(String mid, String deviceId);
}
