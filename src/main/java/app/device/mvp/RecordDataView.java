package app.device.mvp;

import app.base.BaseView;

/**
 * What the record presenter reports to its screen.
 */
public interface RecordDataView extends BaseView {
    void showRecordValue(String value);
}
