package app.device.mvp;

import app.base.BaseView;

/**
 * What the sub-device binding presenter reports to its screen.
 */
public interface BindSubDeviceView extends BaseView {
    default void hideProgress() {
        hideLoading();
    }

    /** The sub device was saved under this name. */
    void onSubDeviceRenamed(String name);
}
