package app.device.mvp;

import app.base.BaseView;

/**
 * What SoftUpdatePresenter reports to its screen about a device's firmware update.
 */
public interface SoftUpdateView extends BaseView {
    void onSuccess();


    default void showProgress() {
        showLoading();
    }

    void showSoftUpdate(String versionName, String fileUrl);

    void showUpdateDialog(String versionName, String fileUrl);
}
