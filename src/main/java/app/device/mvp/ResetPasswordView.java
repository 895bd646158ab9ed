package app.device.mvp;

import app.base.BaseView;

/**
 * Single callback for a completed password reset; it carries no data.
 */
public interface ResetPasswordView extends BaseView {
    void onResetDone();
}
