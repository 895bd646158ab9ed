package app.device.mvp;

import app.base.BaseView;

/**
 * What ClientPresenter3 reports to its screen.
 */
public interface ClientView3 extends BaseView {}
