package contract;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * The BLE controller's panel and its information screen; each answers the callbacks of its own
 * job, so every callback does nothing unless the screen takes it.
 */
public interface BleControllerView extends BaseView {
    /** version is the newer firmware, empty when the controller is up to date. */
    default void showFirmwareVersion(String version, String hwVersion) {
    }

    /** status 0: upgrade started, 1: nothing to upgrade, 2: upgrading, progress in percent. */
    default void onUpgradeStatus(Integer status, Integer progress) {
    }

    /** The server has no firmware information for the controller. */
    default void onDataEmpty() {
    }

    default void onStatusChanged(int status) {
    }

    default void onUpgradeRemind(int code, String ver) {
    }

    default void onUpgradeNotify(int code, String ver) {
    }

    default void onAddSubDeviceConfig(AddDeviceConfigBean addDeviceConfigBean) {
    }

    default void onSettingsUpdated(Integer type, Integer value) {
    }
}
