package app.device.mvp;

import app.base.BaseView;

/**
 * What LogUploader reports to its screen when the upload fails.
 */
public interface UploadLogView extends BaseView {
    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }
}
