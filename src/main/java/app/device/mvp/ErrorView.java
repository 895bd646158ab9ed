package app.device.mvp;

import app.base.BaseView;

/**
 * What a presenter reports to its screen when a request fails.
 */
public interface ErrorView extends BaseView {
    /** Shows the text the way every screen shows a failed request. */
    default void showErrorMessage(String message) {
        showError(message);
    }

    void showRetry();
}
