package app.device.mvp;

import app.base.BaseView;

/**
 * What LogUploader reports to its screen once the log setting is read.
 */
public interface LogView extends BaseView {
    void onNoticeUpdated();
}
