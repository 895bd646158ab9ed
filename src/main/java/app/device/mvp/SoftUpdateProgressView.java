package app.device.mvp;

import app.base.BaseView;

/**
 * What the firmware update presenter reports about the update's progress.
 */
public interface SoftUpdateProgressView extends BaseView {
    void showUpdateProgress(Integer result, Integer progress);
}
