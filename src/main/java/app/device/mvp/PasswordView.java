/*
 * Password callbacks: set with sub-device serial and message, cleared, an error pair, and the
 * enabled switch state.
 */
package app.device.mvp;

import app.base.BaseView;

public interface PasswordView extends BaseView {
    void onPasswordSet(String password, String subDeviceSn, String message);

    void onPasswordCleared();

    void onPasswordError(String confirmPassword, String set);

    void onPasswordEnabled(boolean isChecked);
}
