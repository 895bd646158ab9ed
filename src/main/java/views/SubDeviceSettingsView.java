package views;

import app.base.BaseView;

/**
 * What the sub-device settings presenter reports to its screen when a request fails.
 */
public interface SubDeviceSettingsView extends BaseView {
    /** Shows the text the way every screen shows a failed request. */
    default void showErrorMessage(String message) {
        showError(message);
    }
}
