package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * What ControllerSettingsPresenter reports to its screen, under the names its handlers call.
 */
public interface ControllerSettingsView extends BaseView {
    void onConfig(AddDeviceConfigBean addDeviceConfigBean);

    /** The sub-device's settings were saved. */
    void onSubDeviceUpdated();

    /** The sub-device was deleted: the screen closes. */
    void onSubDeviceDeleted();
}
