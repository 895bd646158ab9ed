package app.device.mvp;

import app.base.BaseView;

/**
 * The correction or soil type param was saved.
 */
public interface SecondSensorCorrectionView extends BaseView {
    void onSaved();
}
