package app.device.mvp;

import app.base.BaseView;

/**
 * What DeviceBackgroundPresenter reports to its screen: the uploaded background's url, and the saved style.
 */
public interface BackgroundPickListener extends BaseView {
    void onUploadSuccess(String path);

    void onStyleUpdated();
}
