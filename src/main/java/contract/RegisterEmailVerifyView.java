package contract;

import app.base.BaseView;

/**
 * The register screen that shows the verification code and asks the server to confirm the email.
 */
public interface RegisterEmailVerifyView extends BaseView {
    /** The email is confirmed; the token opens the password step. */
    void onVerifySuccess(String tempToken);

    /** What dispatch2.CallbackDispatcher 11 calls once the e-mail check passed. */
    default void onCodeVerified(String tempToken) {
        onVerifySuccess(tempToken);
    }
}
