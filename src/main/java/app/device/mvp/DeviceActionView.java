package app.device.mvp;

import app.base.BaseView;

/**
 * What the device action presenter reports to its screen.
 */
public interface DeviceActionView extends BaseView {
    void onActionFinished(boolean success);
}
