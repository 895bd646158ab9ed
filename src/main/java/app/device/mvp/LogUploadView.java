package app.device.mvp;

import app.base.BaseView;

/**
 * What the log-upload presenters (LogUploader for SettingsFragment) report to their screen: after
 * the notice setting is saved the screen redraws its notification switches.
 */
public interface LogUploadView extends BaseView {
    void updateNotificationSwitches();

    /** The setting was saved; the screen redraws from it. */
    default void refreshView() {
        updateNotificationSwitches();
    }

    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }

    /** Ends the presenter's request with the screen's lifecycle; used as {@code request.as(view.getLifecycleProvider())}. */
    default <T> com.uber.autodispose.AutoDisposeConverter<T> getLifecycleProvider() {
        return bindAutoDispose();
    }
}
