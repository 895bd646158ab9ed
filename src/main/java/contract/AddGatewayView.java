/*
 * Declares the callbacks AddGatewayFragment takes from its presenter while a gateway is found,
 * configured and added.
 */
package contract;

import com.lorrotor.homgar.smartConfig.bean.FoundDevice;

import app.base.BaseView;

/**
 * The callbacks of AddGatewayFragment for its presenter.
 */
public interface AddGatewayView extends BaseView {
    void onDeviceFound(FoundDevice foundDevice);

    /**
     * Closes the dialogs tied to this iotId.
     */
    void dismissDialogsFor(String iotId);

    void onSmartConfigSuccess(String mid, String iotId);

    void startAddDevice(String mid, String iotId);

    void showEditNameDialog(String mid, String moduleIotId, String currentName);
}
