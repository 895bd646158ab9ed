package mvp;

import app.base.BaseView;

/**
 * What TokenClientPresenter reports to the screen that unbinds a device.
 */
public interface DeviceUnbindView extends BaseView {}
