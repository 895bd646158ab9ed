/*
 * Starts a BLE parameter sync for a sub-device and watches it with a 30-second timer. startBleSync
 * posts an EventBus message to "BleService" carrying a SyncCallback, and at the same time starts a
 * SyncTimeoutThread. When that callback completes or reports an action, it hides loading and stops
 * the timer, but only if the timer still belongs to it. If the timer runs out first, it calls
 * onTimeout. syncThread holds just one timer, and starting a new sync interrupts the previous one,
 * so the earlier sync can no longer time out.
 */
package app.device;

import android.os.SystemClock;
import app.device.sync.SyncCallback;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import org.greenrobot.eventbus.EventBus;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import app.base.BasePresenter;
import app.base.BaseView;

public class BleSyncPresenter<V extends BaseView> extends BasePresenter<V> {
    /**
     * Timer of the latest sync. onComplete and onAction clear it, but onTimeout does not.
     */
    public SyncTimeoutThread syncThread;

    /**
     * function0 runs only on onComplete, not on a timeout or an action.
     */
    public final void startBleSync(SubDevice subDevice, Function0<Unit> function0) {
        SyncCallback syncCallback = new SyncCallback() {
            @Override
            public final void onStart() {
            }

            @Override
            public final void onComplete() {
                BaseView baseView = BleSyncPresenter.this.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                // Completion cancels its own countdown (not a later sync's) so it ends without a timeout.
                SyncTimeoutThread thread = BleSyncPresenter.this.syncThread;
                if (thread != null && thread.callback == this) {
                    thread.interrupt();
                    BleSyncPresenter.this.syncThread = null;
                }
                // This runs after loading is hidden and the timer is stopped.
                function0.invoke();
            }

            @Override
            public final void onTimeout() {
                BaseView baseView = BleSyncPresenter.this.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                BaseView baseView2 = BleSyncPresenter.this.view;
                if (baseView2 != null) {
                    baseView2.showToast(TextManager.TextLookup.getString(StringKey.BLE_SYNC_TIMEOUT));
                }
            }

            @Override
            public final void onAction(Action action) {
                Intrinsics.checkNotNullParameter(action, "action");
                BaseView baseView = BleSyncPresenter.this.view;
                if (baseView != null) {
                    baseView.hideLoading();
                }
                SyncTimeoutThread thread = BleSyncPresenter.this.syncThread;
                if (thread != null && thread.callback == this) {
                    thread.interrupt();
                    BleSyncPresenter.this.syncThread = null;
                }
                switch (action) {
                    case BLE_RECEIVER_SEND_PARAM:
                        BaseView baseView2 = BleSyncPresenter.this.view;
                        if (baseView2 != null) {
                            baseView2.showToast(TextManager.TextLookup.getString(StringKey.UNKNOWN_ERROR));
                            return;
                        }
                        return;
                    case BLE_RECEIVER_DISCONNECTED_DEVICE_SUC:
                        BaseView baseView3 = BleSyncPresenter.this.view;
                        if (baseView3 != null) {
                            baseView3.showToast(TextManager.TextLookup.getString(StringKey.DETECT_POWER_CONNECT_HINT));
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        };
        SyncTimeoutThread syncTimeoutThread = this.syncThread;
        if (syncTimeoutThread == null) {
            this.syncThread = new SyncTimeoutThread(syncCallback);
        } else {
            // Interrupting the old timer sets its cancelled flag, so its loop returns without
            // calling onTimeout.
            syncTimeoutThread.interrupt();
            this.syncThread = new SyncTimeoutThread(syncCallback);
        }
        this.syncThread.start();
        EventMsg eventMsg = new EventMsg();
        eventMsg.setTarget("BleService");
        eventMsg.setAction(Action.BLE_EVENT_SEND_PARAM);
        eventMsg.setData1(subDevice.getDid());
        // The callback travels in data3 so the BLE service can report progress back on it.
        eventMsg.setData3(syncCallback);
        EventBus.getDefault().post(eventMsg);
    }

    /** Counts down 30 seconds and reports a timeout unless interrupted first. */
    public static final class SyncTimeoutThread extends Thread {
        public final SyncCallback callback;
        /**
         * Volatile because interrupt() writes it from another thread while run() reads it in its
         * loop.
         */
        public volatile boolean cancelled;
        /**
         * Starts at 30, one tick per one-second sleep.
         */
        public int remainingSeconds;

        public SyncTimeoutThread(SyncCallback syncCallback) {
            this.callback = syncCallback;
            this.remainingSeconds = 30;
        }

        @Override
        public final void interrupt() {
            // SystemClock.sleep does not stop early when interrupted, so the flag takes effect at
            // the next loop check, at most about a second later.
            super.interrupt();
            this.cancelled = true;
        }

        @Override
        public final void run() {
            // Trace: 30 passes of a one-second sleep bring remainingSeconds from 30 to 0, and the
            // loop then breaks. An interrupt during pass k makes the next check return early.
            while (true) {
                int remaining = this.remainingSeconds;
                if (remaining <= 0) {
                    break;
                } else if (this.cancelled) {
                    return;
                } else {
                    SystemClock.sleep(1000);
                    this.remainingSeconds = remaining - 1;
                }
            }
            // Checked again because an interrupt during the last sleep happens after the final
            // loop check.
            if (!this.cancelled) {
                this.callback.onTimeout();
            }
        }
    }
}
