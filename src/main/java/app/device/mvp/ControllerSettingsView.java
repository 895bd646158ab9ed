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
}
