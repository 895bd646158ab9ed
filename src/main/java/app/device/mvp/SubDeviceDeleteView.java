package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import presenter.BaseView;

/**
 * Sub-device delete callbacks. Unlike DeviceDeleteView, there is no failure callback.
 */
public interface SubDeviceDeleteView extends BaseView {
    void onDeleteStart();

    void onDeleteSuccess();

    void onDeleteConfig(AddDeviceConfigBean addDeviceConfigBean);
}
