package app.device.mvp;

import app.base.BaseView;

/**
 * View contract with a single displacement callback that carries no data. Its result handler
 * reports the finished displacement as refresh.
 */
public interface DisplacementView extends BaseView {
    void onDisplacement();

    default void refresh() {
        onDisplacement();
    }
}
