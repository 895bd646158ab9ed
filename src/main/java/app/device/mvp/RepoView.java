package app.device.mvp;

import app.base.BaseView;

/**
 * What HomgarRepo reports to its screen.
 */
public interface RepoView extends BaseView {
    /** Shows the text the way every screen shows a failed request. */
    default void showMessage(String message) {
        showError(message);
    }

    /** The screen's flow goes back to step (1 is the start after a failed request). */
    default void onStep(int step) {
    }
}
