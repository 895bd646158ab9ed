package app.device.mvp;

import app.base.BaseView;

/**
 * What ClientHolderPresenter reports to its screen.
 */
public interface ClientHolderView extends BaseView {}
