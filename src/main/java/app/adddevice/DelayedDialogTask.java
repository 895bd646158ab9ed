/*
 * Delayed task for the Wi-Fi main-device fragment that can clear a showing location dialog and
 * then rechecks the Wi-Fi conditions.
 */
package app.adddevice;

import android.app.Dialog;

import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceWifiFragment;

/**
 * Mode selects the cast. Mode 0 needs an AddMainDeviceWifiFragment target; any other mode does
 * nothing. The meaning of flag depends on the mode.
 */
public final class DelayedDialogTask implements Runnable {
    public final int mode;
    public final boolean flag;
    public final Object target;

    public DelayedDialogTask(int aMode, Object aTarget, boolean aFlag) {
        this.mode = aMode;
        this.flag = aFlag;
        this.target = aTarget;
    }

    @Override
    public final void run() {
        int index = this.mode;
        // Starts at 1 and drops to 0 only when the dialog exists but is not showing, so a nonzero
        // value means the dialog is on screen and must be dismissed.
        int InvalidByte = 1;
        Dialog dialog;
        switch (index) {
            case 0:
                boolean isLocationOpen = this.flag;
                AddMainDeviceWifiFragment fragment = (AddMainDeviceWifiFragment) this.target;
                if (isLocationOpen) {
                    dialog = fragment.locationDialog;
                    if (dialog != null) {
                        Dialog content0 = dialog;
                        boolean ListPanelPullUpItemView = content0.isShowing();
                        if (!ListPanelPullUpItemView) {
                            InvalidByte = 0;
                        }
                        if (InvalidByte != 0) {
                            Dialog getViewHeight2 = fragment.locationDialog;
                            if (getViewHeight2 != null) {
                                getViewHeight2.dismiss();
                            }
                            // The field is cleared only after a showing dialog is dismissed; a
                            // dialog that is not showing keeps its reference.
                            fragment.locationDialog = null;
                        }
                    }
                }
                AddMainDeviceWifiFragment.Companion companion = AddMainDeviceWifiFragment.Companion;
                // Runs for mode 0 whether or not flag is set, so with flag false the dialog is
                // left untouched and only the check runs.
                fragment.checkWifiConditions();
                return;
        }
    }
}
