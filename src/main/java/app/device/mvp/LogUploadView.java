package app.device.mvp;

import app.base.BaseView;

/**
 * What the log-upload presenters report to their screen.
 */
public interface LogUploadView extends BaseView {
    void refreshView();

    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }

    /** Ends the presenter's request with the screen's lifecycle; used as {@code request.as(view.getLifecycleProvider())}. */
    default <T> com.uber.autodispose.AutoDisposeConverter<T> getLifecycleProvider() {
        return bindAutoDispose();
    }
}
