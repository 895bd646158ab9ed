package app.device.mvp;

import app.base.BaseView;

/**
 * What the sub-device control presenter reports to its screen.
 */
public interface SubDeviceControlView extends BaseView {
    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }
}
