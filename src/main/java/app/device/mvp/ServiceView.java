package app.device.mvp;

import app.base.BaseView;

/**
 * What ServicePresenter reports to its screen.
 */
public interface ServiceView extends BaseView {
    void onUpdateComplete();

    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }
}
