package app.device.mvp;

import app.base.BaseView;

/**
 * What TokenClientPresenter reports to its screen.
 */
public interface TokenView extends BindSubDeviceView {
    /** Shows the text the way every screen shows a failed request. */
    default void showErrorMessage(String message) {
        showError(message);
    }
}
