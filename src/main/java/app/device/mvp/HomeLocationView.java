package app.device.mvp;

import presenter.BaseView;

/**
 * View contract with one location callback that carries no data.
 */
public interface HomeLocationView extends BaseView {
    void onLocation();
}
