package app.device.mvp;

import app.base.BaseView;

/**
 * What UserAgreementPresenter reports to its screen when a request fails.
 */
public interface UserAgreementView extends BaseView {
    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }
}
