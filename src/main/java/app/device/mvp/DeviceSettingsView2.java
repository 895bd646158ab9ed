package app.device.mvp;

import app.base.BaseView;

/**
 * Callbacks for prepare, success, failure and finish, plus name and code display.
 */
public interface DeviceSettingsView2 extends BaseView {
    void onPrepare();

    void onSuccess();

    void onFailed();

    void onFinish();

    void showName(String str);

    void showCode(int code);
}
