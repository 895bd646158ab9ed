package app.device.mvp;

import app.base.BaseView;

/**
 * What ServicePresenter3 reports to its screen.
 */
public interface ServiceView3 extends BaseView {}
