package app.device.mvp;

import app.base.BaseView;

/**
 * What DeviceStylePresenter2 reports to its screen: the uploaded background's url, and the saved style.
 */
public interface BackgroundPickListener extends BaseView {
    void onUploadSuccess(String path);

    void onStyleUpdated();
}
