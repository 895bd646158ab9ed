/*
 * Runnable whose mode 0 does nothing and whose every other mode dispatches the localized
 * device-in-control hint through UtilityHelper.
 */
package app.async;

import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;

public final class DeviceHintTask implements Runnable {
    public final int mode;

    public DeviceHintTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                return;
            default:
                UtilityHelper.dispatchResult(TextManager.lookup, StringKey.DEVICE_STATUS_IN_CONTROL_HINT);
                return;
        }
    }
}
