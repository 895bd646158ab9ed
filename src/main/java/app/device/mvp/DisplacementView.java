package app.device.mvp;

import presenter.BaseView;

/**
 * View contract with a single displacement callback that carries no data.
 */
public interface DisplacementView extends BaseView {
    void onDisplacement();
}
