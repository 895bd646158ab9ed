package app.device.mvp;

import app.base.BaseView;

/**
 * The verify-code screens (register and retrieve), as AccountVerifyPresenter's handlers call them.
 */
public interface RetrieveVerifyCodeView extends BaseView {
    /** A code was sent: the screen starts its resend countdown. */
    void onSuccess();

    /** The phone route's "code sent" handler; the same as {@link #onSuccess()}. */
    default void onCodeVerified() {
        onSuccess();
    }

    /** The code was accepted; the screen moves on with the temporary token. */
    void onCodeVerified(String tempToken);

    /** The content of the sent code message and the e-mail it went to. */
    void onCodeSendResult(String content, String targetEmail);

    /** The customer-service e-mail address the screen names in its hint. */
    void showEmail(String email);

    /** Loading the customer-service e-mail failed. */
    void onRequestFailed();
}
