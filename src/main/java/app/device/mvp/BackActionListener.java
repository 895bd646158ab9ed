package app.device.mvp;

import app.base.BaseView;

/**
 * The timer screens of a sub-device: a saved timer closes the timer editor (onBack) and refreshes
 * the timer list (onRefresh). Each screen answers the callback of its own job.
 */
public interface BackActionListener extends BaseView {
    default void onBack() {
        onRefresh();
    }

    default void onRefresh() {
    }

    default void onAction() {
        onBack();
    }
}
