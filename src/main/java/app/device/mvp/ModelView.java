package app.device.mvp;

import app.base.BaseView;

/**
 * What ModelPresenter reports to its screen.
 */
public interface ModelView extends BaseView {}
