package app.text;

import android.app.Dialog;


/**
 * Runnable shared by two call sites; {@code kind} selects which task runs on {@code target}.
 */
public final class ScreenTransitionTask implements Runnable {
    public final int kind;
    public final boolean $isResumed;
    public final Object target;

    public ScreenTransitionTask(int kind, Object target, boolean isResumed) {
        this.kind = kind;
        this.$isResumed = isResumed;
        this.target = target;
    }

    @Override
    public final void run() {
        // kind 0 expects a WifiLocationPermissionHelper target; a mismatched target fails the cast.
        switch (this.kind) {
            case 0:
                runPermissionCheck();
                return;
        }
    }

    private void runPermissionCheck() {
        WifiLocationPermissionHelper this$0 = (WifiLocationPermissionHelper) this.target;
        // When resumed, a showing location dialog is dismissed and cleared first. The check then
        // runs whether or not a dialog was shown.
        if (this.$isResumed) {
            Dialog dialog2 = this$0.locationDialog;
            if (dialog2 != null && dialog2.isShowing()) {
                Dialog dialog3 = this$0.locationDialog;
                if (dialog3 != null) {
                    dialog3.dismiss();
                }
                this$0.locationDialog = null;
            }
        }
        this$0.checkLocationAndWifi();
    }
}
