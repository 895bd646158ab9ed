package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * Delete flow callbacks: deleted, a request that went through, the add-device config, and the
 * sub device to show again.
 */
public interface DeviceDeleteView extends BaseView {
    void onDeleted();

    void onSuccess();

    void onDeleteConfig(AddDeviceConfigBean addDeviceConfigBean);

    void refresh();
}
