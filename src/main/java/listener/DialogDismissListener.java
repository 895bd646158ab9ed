package listener;

import android.content.DialogInterface;

import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment;
import com.lorrotor.homgar.ui.fragment.device.TimerFragment;

/**
 * Dismiss listener shared by two screens; kind picks the screen. Kind 0: StartWateringHumidityFragment's
 * end-time picker closed, so its end-time field takes taps again. Kind 1: TimerFragment's delete
 * dialog closed, so the timer list refreshes again.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Object owner;
    public final int kind;

    public DialogDismissListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (kind == 0) {
            StartWateringHumidityFragment fragment = (StartWateringHumidityFragment) owner;
            fragment.tvDisableEndTime.setEnabled(true);
        } else {
            TimerFragment fragment = (TimerFragment) owner;
            synchronized (fragment.getLock()) {
                if (fragment.getDialogShowing()) {
                    fragment.setDialogShowing(false);
                }
            }
        }
    }
}
