package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * What the presenter reports to its screen with an add-device config.
 */
public interface SubDeviceUpdateView extends BaseView {
    void showAddDevice(AddDeviceConfigBean bean);
}
