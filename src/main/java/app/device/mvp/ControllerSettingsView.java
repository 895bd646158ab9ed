package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * Callbacks for start, finish, and an add-device config bean.
 */
public interface ControllerSettingsView extends BaseView {
    void onStart();

    void onFinish();

    void onConfig(AddDeviceConfigBean addDeviceConfigBean);

    /** The sub-device's settings were saved: the screen reads them again. */
    default void onSubDeviceUpdated() {
        onRequestRefresh();
    }

    /** The sub-device was deleted: the screen closes. */
    default void onSubDeviceDeleted() {
        onDeviceMissing();
    }

    default void onRequestRefresh() {
    }

    default void onDeviceMissing() {
    }
}
