/*
 * Callbacks for a sent code with its message, and for a verified code.
 */
package app.device.mvp;

import app.base.BaseView;

public interface BindVerifyCodeView extends BaseView {
    void onCodeVerified();

    void onCodeSent(String message);
}
