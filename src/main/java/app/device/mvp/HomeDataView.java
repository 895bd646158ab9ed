package app.device.mvp;

import app.base.BaseView;

/**
 * What the home data presenter reports to its screen.
 */
public interface HomeDataView extends BaseView {}
