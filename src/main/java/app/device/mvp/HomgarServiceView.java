package app.device.mvp;

import app.base.BaseView;

/**
 * What HomgarServicePresenter reports to its screen.
 */
public interface HomgarServiceView extends BaseView {}
