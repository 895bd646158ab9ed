package app.device.mvp;

import app.base.BaseView;

/**
 * What the model update presenter reports to its screen.
 */
public interface ModelUpdateView extends BaseView {}
