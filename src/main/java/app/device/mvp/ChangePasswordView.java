package app.device.mvp;

import presenter.BaseView;

/**
 * Single callback for a completed password change; it carries no data.
 */
public interface ChangePasswordView extends BaseView {
    void onPasswordChanged();
}
