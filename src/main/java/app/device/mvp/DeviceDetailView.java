/*
 * Device detail callbacks: serial and name, a new name, a status object, and a refresh signal.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.DeviceStatus;

import app.base.BaseView;

public interface DeviceDetailView extends BaseView {
    void showInfo(String deviceSn, String deviceName);

    void showName(String name);

    void onRefresh();

    void showStatus(DeviceStatus status);
}
