package app.device.mvp;

import app.base.BaseView;

/**
 * What UserAgreementPresenter reports to its screen.
 */
public interface AgreementView extends BaseView {}
