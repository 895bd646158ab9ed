/*
 * Hands the screen the configuration bean for adding a device.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

public interface AddDeviceView extends BaseView {
    void onAddDeviceConfig(AddDeviceConfigBean addDeviceConfigBean);
}
