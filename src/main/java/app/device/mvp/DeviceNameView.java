/*
 * Rename results: the serial with its new name, an empty name, or an error code.
 */
package app.device.mvp;

import app.base.BaseView;

public interface DeviceNameView extends BaseView {
    void onNameChanged(String deviceSn, String deviceName);

    void onNameEmpty();

    void onNameError(int code);
}
