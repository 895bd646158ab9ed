package app.device.mvp;

import presenter.BaseView;

/**
 * Single control callback that takes no arguments.
 */
public interface DeviceControlView extends BaseView {
    void onControl();
}
