package app.device.mvp;

import app.base.BaseView;

/**
 * The send-code screens: once the code is sent, they open the verify-code screen.
 */
public interface LoginView extends BaseView {
    void openVerifyCodeScreen();

    /** What the send-code handlers call when the code was sent. */
    default void onLoginSuccess() {
        openVerifyCodeScreen();
    }
}
