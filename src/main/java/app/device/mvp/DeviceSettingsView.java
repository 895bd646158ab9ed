package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

/**
 * Progress passes current and total as boxed Integers, not as ints.
 */
public interface DeviceSettingsView extends BaseView {
    /** Answered by the screen's own Fragment.onStart. */
    void onStart();

    default void showName(String str) {
    }

    default void showUpgradeProgress(Integer current, Integer total) {
    }

    default void hideProgress() {
        hideLoading();
    }

    default void onRecichUpdated(int code) {
    }

    /** A param of the device was saved. */
    default void onParamUpdated() {
    }

    /** A request (manual timing) went through. */
    default void onRequestSuccess() {
    }

    default void onFailed() {
    }

    /** The device settings were saved. */
    default void onSettingsUpdated() {
    }

    default void showToast(String message) {
    }

    /** A command reached the device. */
    default void onCommandSent() {
    }

    default void finishActivity() {
    }

    /** The newest firmware version of the device; empty when none is newer. */
    default void onNewFirmware(String version) {
    }

    /** A signal (rssi) request was accepted: the screen notes when. */
    default void syncTime() {
    }

    /** How a sub-device is added to this device. */
    default void onAddDeviceConfig(AddDeviceConfigBean addDeviceConfigBean) {
    }
}
