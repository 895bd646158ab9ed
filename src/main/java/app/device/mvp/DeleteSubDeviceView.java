package app.device.mvp;

import app.base.BaseView;

/**
 * What the sub-device presenter reports to its screen after a delete.
 */
public interface DeleteSubDeviceView extends BaseView {
    void onDeleteDone();
}
