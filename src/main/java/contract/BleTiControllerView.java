package contract;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * The settings screen of a BLE controller. The two controller screens name the same callbacks
 * differently; each first-named callback hands on to its twin by default.
 */
public interface BleTiControllerView extends BaseView {
    /** The edited controller was stored. */
    default void onUpdateSuccess() {
        onBleStateChanged();
    }

    /** The controller was removed (or the removal ended either way). */
    default void onDeleteResult(boolean success) {
        deleteDevice(success);
    }

    /** How a sub-device is added to this controller. */
    default void onAddDeviceConfig(AddDeviceConfigBean addDeviceConfigBean) {
        startAddSubDevice(addDeviceConfigBean);
    }

    default void onBleStateChanged() {
    }

    default void deleteDevice(boolean confirmed) {
    }

    default void startAddSubDevice(AddDeviceConfigBean addDeviceConfigBean) {
    }
}
