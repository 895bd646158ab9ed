package app.device.mvp;

import presenter.BaseView;

/**
 * Single login callback that carries no data.
 */
public interface LoginView extends BaseView {
    void onLogin();
}
