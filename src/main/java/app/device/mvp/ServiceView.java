package app.device.mvp;

import app.base.BaseView;

/**
 * What ServicePresenter reports to its screen (SpDeviceManagerFragment): the main or a sub-device
 * list changed, so the screen redraws it.
 */
public interface ServiceView extends BaseView {
    void onDeviceChanged();

    void onSubDeviceChanged();

    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }
}
