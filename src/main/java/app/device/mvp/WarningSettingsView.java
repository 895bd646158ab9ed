package app.device.mvp;

import app.base.BaseView;

/**
 * The warning screens of a sub-device: the list of warnings (refresh) and one warning's values
 * (closePage once saved). Each screen answers the callback of its own job.
 */
public interface WarningSettingsView extends BaseView {
    /** The warnings were saved. */
    default void onSave() {
        closePage();
    }

    /** Shows the device's warnings again. */
    default void refresh() {
    }

    /** Leaves the screen. */
    default void closePage() {
    }

    default void onRetry() {
        refresh();
    }
}
