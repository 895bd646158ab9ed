package app.device.mvp;

import app.base.BaseView;

/**
 * What the device status presenter reports to its screen.
 */
public interface DeviceStatusView extends BaseView {
    void onStatusUpdated();
}
