package app.device.sync;

import com.lorrotor.homgar.msg.Action;

/**
 * Told how a BLE sync of a sub-device goes: started, completed, timed out, or answered with an
 * action.
 */
public interface SyncCallback {
    void onStart();

    void onComplete();

    void onTimeout();

    void onAction(Action action);
}
