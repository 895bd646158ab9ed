package app.device.mvp;

import app.base.BaseView;

/**
 * What ConsoleSettingsPresenter reports to its screen, under the names its handlers call.
 */
public interface ConsoleSettingsView extends BaseView {
    /** The main device's param was saved (DeviceUpdateHandler). */
    void onParamUpdated();

    /** A sub device's param was saved (ParamUpdateConsumer). */
    void onDeviceParamUpdated();

    /** The manual timing went through (StatusCallback). */
    void onSaveSuccess();

    /** The device is gone: the screen closes. */
    void onFinish();

    void showName(String str);

    /** The new receive channel (ParamSetConsumer). */
    void showRecValue(int code);
}
