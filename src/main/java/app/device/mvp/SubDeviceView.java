package app.device.mvp;

import com.lorrotor.homgar.bean.SubDevice;

import app.base.BaseView;

/**
 * Two sub-device callbacks; one of them also passes a name string.
 */
public interface SubDeviceView extends BaseView {
    void onSubDeviceWithName(SubDevice subDevice, String name);
    void onSubDevice(SubDevice subDevice);
}
