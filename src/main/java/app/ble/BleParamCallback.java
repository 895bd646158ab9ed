package app.ble;

import com.lorrotor.homgar.msg.Action;

/**
 * Told how a parameter send over BLE ends: success, failure with the failed action, progress, or
 * a timeout.
 */
public interface BleParamCallback {
    void onTimeout();

    void onFailure(Action action);

    void onSuccess();

    void onProgress();
}
