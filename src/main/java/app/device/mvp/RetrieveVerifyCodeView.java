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
}
