package contract;

import app.base.BaseView;

/**
 * The callbacks of the style screens for StylePresenter.
 */
public interface MainDeviceStyleView extends BaseView {
    void onBackgroundFileChosen(String fileId, String filePath);

    void checkExitRequested();

    void onComplete();

    void onSuccess();
}
