package app.device.mvp;

import presenter.BaseView;

/**
 * Single correction callback that takes no arguments.
 */
public interface SecondSensorCorrectionView extends BaseView {
    void onCorrect();
}
