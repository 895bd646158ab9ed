package app.device.mvp;

import app.base.BaseView;

/**
 * What HomgarServicePresenter reports to its screen when a request fails.
 */
public interface HomgarView extends BaseView {
    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }
}
