package app.device.mvp;

import app.base.BaseView;

/**
 * View contract with a single displacement callback that carries no data.
 */
public interface DisplacementView extends BaseView {
    void onDisplacement();
}
