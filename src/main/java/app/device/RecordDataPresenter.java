package app.device;

import app.base.BasePresenter;
import app.device.mvp.RecordDataView;

/**
 * The presenter of a device's recorded data: the getRecordData answer reaches its RecordDataView
 * through PresenterConsumer kind 16.
 */
public final class RecordDataPresenter extends BasePresenter<RecordDataView> {
}
