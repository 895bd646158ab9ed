package app.device.mvp;

import app.base.BaseView;

/**
 * What HomgarListPresenter reports to its screen.
 */
public interface HomgarListView extends BaseView {}
