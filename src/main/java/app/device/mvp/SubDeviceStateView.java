package app.device.mvp;

import app.base.BaseView;

/**
 * What the sub-device presenter reports to its screen once a sub-device is saved.
 */
public interface SubDeviceStateView extends BaseView {
    void onSubDeviceSaved();
}
