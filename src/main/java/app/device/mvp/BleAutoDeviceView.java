package app.device.mvp;

import com.lorrotor.homgar.bean.BleAutoDeviceBean;

import app.base.BaseView;

/**
 * Automation bean callbacks: received, added, bound or updated, the last two with a message. Also
 * status, hints, codes and empty.
 */
public interface BleAutoDeviceView extends BaseView {
    void showMessage(String message);
    void onAutoDevice(BleAutoDeviceBean bleAutoDeviceBean);
    void onAutoDeviceAdded(BleAutoDeviceBean bleAutoDeviceBean);
    void onAutoDeviceBound(BleAutoDeviceBean bleAutoDeviceBean, String message);
    void onDeviceUpdated(BleAutoDeviceBean bleAutoDeviceBean, String message);
    void onEmpty();
    void showHint(String hint);
    void onStatus(String status);
    void onCode(int code, String name);
}
