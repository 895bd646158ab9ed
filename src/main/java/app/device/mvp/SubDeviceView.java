package app.device.mvp;

import com.lorrotor.homgar.bean.SubDevice;

import app.base.BaseView;

/**
 * Two sub-device callbacks; one of them also passes a name string. They answer the transfer of
 * sub devices (TransferSubDeviceFragment); the screens that only save a sub device have nothing
 * to do for them.
 */
public interface SubDeviceView extends BaseView {
    default void onSubDeviceWithName(SubDevice subDevice, String name) {
    }

    default void onSubDevice(SubDevice subDevice) {
    }

    default void showProgress() {
        showLoading();
    }
}
