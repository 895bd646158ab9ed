package app.device.mvp;

import app.base.BaseView;

/**
 * What the client presenters report to their screen (ChangeBindPresenter: ChangeBindFragment, through
 * ChangeBindView).
 */
public interface ClientView extends BaseView {
    void showClientId(String clientId);

    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }
}
