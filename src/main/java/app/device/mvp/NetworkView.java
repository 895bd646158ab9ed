package app.device.mvp;

import presenter.BaseView;

/**
 * Single network callback that takes no arguments.
 */
public interface NetworkView extends BaseView {
    void onNetwork();
}
