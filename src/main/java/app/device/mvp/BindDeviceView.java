/*
 * Binding callbacks: started, succeeded, cancelled, or failed with a message.
 */
package app.device.mvp;

import app.base.BaseView;

public interface BindDeviceView extends BaseView {
    void onBindSuccess();

    void onBindCancel();

    void onBindStart();

    void onError(String message);
}
