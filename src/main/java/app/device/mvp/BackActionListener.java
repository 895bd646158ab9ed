package app.device.mvp;

import presenter.BaseView;

/**
 * Listener with one action callback; it also carries the BaseView contract.
 */
public interface BackActionListener extends BaseView {
    void onAction();
}
