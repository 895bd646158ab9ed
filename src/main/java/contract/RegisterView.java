package contract;

import app.base.BaseView;

/**
 * The register screen that asks the server to send a verification code to the account.
 */
public interface RegisterView extends BaseView {
    /** The code was sent; the screen moves on to entering it. */
    void onResendRequested();
}
