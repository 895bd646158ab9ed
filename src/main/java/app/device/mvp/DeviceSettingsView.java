package app.device.mvp;

import presenter.BaseView;

/**
 * Progress passes current and total as boxed Integers, not as ints.
 */
public interface DeviceSettingsView extends BaseView {
    void onStart();

    void showName(String str);

    void showProgress(Integer current, Integer total);

    void showCode(int code);

    void onEnd();

    void onSuccess();

    void onFailed();

    void onFinish();

    void showToast(String message);
}
