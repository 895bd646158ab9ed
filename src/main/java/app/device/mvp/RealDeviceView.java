/*
 * Device add callbacks: a result code with the device and message, status text, an error, and the
 * add config.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import com.lorrotor.homgar.bean.MainDevice;

import app.base.BaseView;

public interface RealDeviceView extends BaseView {
    void onDeviceAdded(int code, MainDevice mainDevice, String message);

    void onStatus(String status);

    void onError(String message);

    void onConfig(AddDeviceConfigBean addDeviceConfigBean);
}
