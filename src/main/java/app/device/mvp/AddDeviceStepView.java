/*
 * Steps of adding a device: first step, start, the config bean, finish, and an error message.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

public interface AddDeviceStepView extends BaseView {
    void onStepOne();

    void onFinish();

    void onConfig(AddDeviceConfigBean addDeviceConfigBean);

    void onStart();

    void onError(String message);
}
