package app.device.mvp;

import app.base.BaseView;

/**
 * What SubDevicePresenter5 reports to its screen.
 */
public interface SubDevice5View extends BaseView {}
