package app.device.mvp;

import app.base.BaseView;

/**
 * Progress contract covering loading text, current and total counts, errors, toasts and finish.
 */
public interface LoadingView extends BaseView {
    void showLoading(String message);

    void showCode(int code);

    void showError(String message);

    void showProgress(Integer current, Integer total);

    void showToast(String message);

    void hideLoading();

    void onFinish();

    void onSuccess();

    /** The device was renamed to name. */
    void showName(String name);

    /** The device now listens on channel reciCh. */
    void onRecichSet(int reciCh);

    /** The answer to a firmware update request: its status and, while it runs, its progress. */
    void onSoftUpdateResult(Integer status, Integer progress);

    /** The device parameter param was saved. */
    void showParamSaved(String param);
}
