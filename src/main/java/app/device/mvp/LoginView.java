package app.device.mvp;

import app.base.BaseView;

/**
 * Single login callback that carries no data.
 */
public interface LoginView extends BaseView {
    void onLogin();
}
