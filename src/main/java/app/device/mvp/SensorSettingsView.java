package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * Callbacks for a deleted sub device, an add-device config bean, a new device name, and a device
 * to show again.
 */
public interface SensorSettingsView extends BaseView {
    void onDeleteDone();

    void onConfig(AddDeviceConfigBean addDeviceConfigBean);

    void onNameUpdated(String name);

    void refreshDevice();
}
