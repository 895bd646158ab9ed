package app.device.mvp;

import app.base.BaseView;

/**
 * What SubDeviceParamPresenter reports to its screen.
 */
public interface ParamView extends BaseView {
    /** Shows the text the way every screen shows a failed request. */
    default void showErrorMessage(String message) {
        showError(message);
    }
}
