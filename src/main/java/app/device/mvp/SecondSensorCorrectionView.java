package app.device.mvp;

import app.base.BaseView;

/**
 * Single correction callback that takes no arguments.
 */
public interface SecondSensorCorrectionView extends BaseView {
    void onCorrect();
}
