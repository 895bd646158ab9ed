package app.device.mvp;

import app.base.BaseView;

/**
 * What ClientHolderPresenter reports to the screen that lists the devices.
 */
public interface DeviceListView extends BaseView {
    void showDeviceList();

    void showRetry();
}
