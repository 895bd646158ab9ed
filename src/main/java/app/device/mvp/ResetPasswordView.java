package app.device.mvp;

import app.base.BaseView;

/**
 * Callbacks for a completed password reset; they carry no data.
 */
public interface ResetPasswordView extends BaseView {
    void onResetSuccess();

    /** The email route stores the account first, then ends like the phone route. */
    default void onAccountSaved() {
        onResetSuccess();
    }
}
