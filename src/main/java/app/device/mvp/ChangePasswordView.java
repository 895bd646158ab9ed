/*
 * Single callback telling the screen that the password was changed.
 */
package app.device.mvp;

import app.base.BaseView;

public interface ChangePasswordView extends BaseView {
    void onPasswordChanged();
}
