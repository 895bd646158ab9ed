package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * Delete flow callbacks for start, success, failure, and the add-device config.
 */
public interface DeviceDeleteView extends BaseView {
    void onDeleteStart();

    void onDeleteSuccess();

    void onDeleteConfig(AddDeviceConfigBean addDeviceConfigBean);

    void onDeleteFailed();
}
