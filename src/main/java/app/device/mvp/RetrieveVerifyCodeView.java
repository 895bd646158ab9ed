package app.device.mvp;

import app.base.BaseView;

/**
 * Code retrieval callbacks. A verified code passes back the area code and the account.
 */
public interface RetrieveVerifyCodeView extends BaseView {
    void onCountdown();

    void onCodeVerified(String areaCode, String appAccount);

    void onCodeSent(String message);

    void onCodeResent();

    void onCodeError(String message);

    /** The content of the sent code message and the e-mail it went to (the bind-account screen shows them). */
    default void onCodeSendResult(String content, String targetEmail) {
    }
}
