/*
 * Feeds the selection screen status and alarm log text, a result per serial, a device bean, hints,
 * warnings, and a device's serial, name and relative path.
 */
package app.device.mvp;

import com.lorrotor.homgar.smartPlus.bean.DeviceBean;

import app.base.BaseView;

public interface DeviceSelectView extends BaseView {
    void showStatus(String deviceStatus, String alarmLog);

    void showResult(String deviceSn, String message);

    void showDeviceBean(DeviceBean deviceBean);

    void showHint(String hint);

    void showWarning(String message);

    void showDevice(String deviceSn, String deviceName, String relativePath);
}
