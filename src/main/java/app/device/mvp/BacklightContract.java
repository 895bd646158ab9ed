package app.device.mvp;

import app.base.BaseView;

/**
 * Has the same methods as DeviceSettingsView2, but neither type extends the other.
 */
public interface BacklightContract extends BaseView {
    void onPrepare();

    void showName(String str);

    void showCode(int code);

    void onSuccess();

    void onFailed();

    void onFinish();
}
