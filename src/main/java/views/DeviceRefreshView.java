package views;

import com.lorrotor.homgar.smartPlus.bean.DeviceBean;

import app.base.BaseView;

/**
 * What the presenter reports to its screen with a refreshed device.
 */
public interface DeviceRefreshView extends BaseView {
    void showDevice(DeviceBean device);
}
