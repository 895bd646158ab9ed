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

    default void showProgress(Integer current, Integer total) {
    }

    default void showCode(int code) {
    }

    default void onEnd() {
    }

    default void onSuccess() {
    }

    default void onFailed() {
    }

    default void onFinish() {
    }

    default void showToast(String message) {
    }

    /** A command reached the device. */
    default void onCommandSent() {
    }

    default void navigateBack() {
    }

    default void finishActivity() {
    }

    /** How a sub-device is added to this device. */
    default void onAddDeviceConfig(AddDeviceConfigBean addDeviceConfigBean) {
    }
}
