package app.device.mvp;

import app.base.BaseView;

/**
 * What the login presenter (AppSettingsPresenter, whose AppSettingsView extends this) reports once
 * the current home's devices are loaded or could not be.
 */
public interface DeviceListView extends BaseView {
    void showDeviceList();

    void showRetry();
}
