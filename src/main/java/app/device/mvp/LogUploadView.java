package app.device.mvp;

import app.base.BaseView;

/**
 * What the log-upload presenters report to their screen once a user setting is saved: LogUploader
 * (SettingsFragment) has the notification switches redrawn, LogUploadPresenter
 * (AccountSettingsFragment, through AccountSettingsView) the screen. Each screen overrides the form
 * it has; each form falls back on the other.
 */
public interface LogUploadView extends BaseView {
    default void updateNotificationSwitches() {
        refreshView();
    }

    /** The setting was saved; the screen redraws from it. */
    default void refreshView() {
        updateNotificationSwitches();
    }

    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }
}
