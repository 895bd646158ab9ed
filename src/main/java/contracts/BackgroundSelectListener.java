package contracts;

import app.base.BaseView;

/**
 * The callbacks of HWS388WRF_V7StyleFragment for DeviceStylePresenter.
 */
public interface BackgroundSelectListener extends BaseView {
    void setListener();

    void onBackgroundSelect(String filePath);

    void onSetStyleSuccess();
}
