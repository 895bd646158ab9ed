package app.device.mvp;

import app.base.BaseView;

/**
 * What AddSubDevicePresenter reports to its screen.
 */
public interface SubDevice5View extends BaseView {}
