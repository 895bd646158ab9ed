package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * Callbacks for start, finish, an add-device config bean, and errors.
 */
public interface SubDeviceView2 extends BaseView {
    void onStart();

    void onFinish();

    void onConfig(AddDeviceConfigBean addDeviceConfigBean);

    void onError(String message);
}
