package app.device.mvp;

import presenter.BaseView;

/**
 * View contract with one share callback that carries no data.
 */
public interface ShareView extends BaseView {
    void onShare();
}
