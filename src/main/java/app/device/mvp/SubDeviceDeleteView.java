/*
 * Sub-device delete callbacks: start, done, and the add-device config, which showConfig forwards
 * to onDeleteConfig.
 */
package app.device.mvp;

import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.base.BaseView;

public interface SubDeviceDeleteView extends BaseView {
    void onDeleteStart();

    void onDeleted();

    void onDeleteConfig(AddDeviceConfigBean addDeviceConfigBean);

    /** The other name a caller gives onDeleteConfig. */
    default void showConfig(AddDeviceConfigBean addDeviceConfigBean) {
        onDeleteConfig(addDeviceConfigBean);
    }
}
