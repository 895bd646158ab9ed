package app.device.mvp;

import com.lorrotor.homgar.bean.BleAutoDeviceBean;

import app.base.BaseView;

/**
 * Callbacks of the automatic add screen: the gateway's mid, the add of the device in progress
 * waiting, failed or refused, the device bound or removed, renamed or to be named again, and the
 * attribute step of the device under did. The callers' other names for the same callbacks pass on
 * to these.
 */
public interface BleAutoDeviceView extends BaseView {
    void onMidReceived(String mid);

    void onPairingTimeout();

    void onAddFailed(String errorMsg);

    void onAddError(String errorMsg);

    void onGatewayDeviceSelected(int position, String did);

    void showRenameDialog(BleAutoDeviceBean device, String defaultName);

    void onDeviceUpdated(BleAutoDeviceBean device, String msg);

    void onDeviceBound(BleAutoDeviceBean device);

    void onDeviceRemoved(BleAutoDeviceBean device);

    default void onTransferSuccess() {
        onPairingTimeout();
    }

    default void onTransferFailed(String errorMsg) {
        onAddError(errorMsg);
    }

    default void hideProgress() {
        hideLoading();
    }

    default void onSubDeviceSynced(int position, String did) {
        onGatewayDeviceSelected(position, did);
    }

    default void onAttributeReported(int position, String did) {
        onGatewayDeviceSelected(position, did);
    }

    default void onBleOperateFailed(int position, String did) {
        onGatewayDeviceSelected(position, did);
    }

    default void onBleDeviceRenamed(BleAutoDeviceBean device, String name) {
        onDeviceUpdated(device, name);
    }

    default void onDeviceRenamed(BleAutoDeviceBean device, String name) {
        onDeviceUpdated(device, name);
    }

    default void onRenameFailed(BleAutoDeviceBean device, String name) {
        showRenameDialog(device, name);
    }

    default void showDevice(BleAutoDeviceBean device, String name) {
        showRenameDialog(device, name);
    }

    default void onDeviceAdded(BleAutoDeviceBean device) {
        onDeviceBound(device);
    }

    default void showAddError(BleAutoDeviceBean device) {
        onDeviceRemoved(device);
    }
}
