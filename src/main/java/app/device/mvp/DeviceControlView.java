/*
 * Single callback, onControl, carrying no data, beside BaseView's.
 */
package app.device.mvp;

import app.base.BaseView;

public interface DeviceControlView extends BaseView {
    void onControl();
}
