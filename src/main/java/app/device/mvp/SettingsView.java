package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * Callbacks for start, an add-device config bean, and an error message.
 */
public interface SettingsView extends BaseView {
    void onStart();

    void onConfig(AddDeviceConfigBean addDeviceConfigBean);

    void onError(String message);
}
