package app.device.mvp;

import com.lorrotor.homgar.bean.BleDeviceInfo;

import app.base.BaseView;

/**
 * BLE device callbacks of the add screen: the device info of a failed add, the did of a replaced
 * and of an added device, and whether the device was added. The callers' other names for the same
 * callbacks pass on to these.
 */
public interface BleDeviceView extends BaseView {
    void onBleDeviceInfo(BleDeviceInfo bleDeviceInfo);

    /** The device under did takes the place of the old one: the add screen replaces it. */
    void onError(String did);

    void onDeviceAdded(boolean success);

    /** A BLE device was added to the home under did: the add screen connects to it. */
    void onMessage(String did);

    default void onAttributeReported(boolean success) {
        onDeviceAdded(success);
    }

    default void onAttributesUpdated(boolean success) {
        onDeviceAdded(success);
    }

    default void onSyncFinished(boolean success) {
        onDeviceAdded(success);
    }

    default void onSubDeviceAdded(String did) {
        onError(did);
    }

    default void onMainDeviceAdded(String did) {
        onMessage(did);
    }
}
