package app.device.mvp;

import app.base.BaseView;

/**
 * What UserClientPresenter reports to its screen.
 */
public interface UserClientView extends BaseView {}
