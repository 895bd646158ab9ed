/*
 * Handles a dialog closing for one of three owners, picked by an integer kind fixed at
 * construction. Kind 0 re-enables the backlight screen's night end time view. Kind 1 re-enables
 * the watering screen's disable-start-time view. Any other kind stops a delayed toast dialog's
 * countdown and clears its remaining seconds. The owner is held as
 * View.OnCreateContextMenuListener and cast to the type its kind selects.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7.HWS388WRFBacklightFragment;
import com.lorrotor.homgar.ui.fragment.device.StartWateringHumidityFragment;
import com.lorrotor.homgar.ui.widget.dialog.DelayToastDialog;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final View.OnCreateContextMenuListener owner;
    public final int kind;

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                HWS388WRFBacklightFragment backlightFragment = (HWS388WRFBacklightFragment) this.owner;
                Intrinsics.checkNotNullParameter(backlightFragment, "this$0");
                TextView textView = backlightFragment.nightEndTimeView;
                // A missing view throws UninitializedPropertyAccessException naming it, instead of
                // being skipped.
                if (textView != null) {
                    textView.setEnabled(true);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tvNightEndTime");
                    throw null;
                }
                break;
            case 1:
                StartWateringHumidityFragment wateringFragment = (StartWateringHumidityFragment) this.owner;
                Intrinsics.checkNotNullParameter(wateringFragment, "this$0");
                TextView textView2 = wateringFragment.tvDisableStartTime;
                if (textView2 != null) {
                    textView2.setEnabled(true);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("tvDisableStartTime");
                throw null;
            default:
                // Every kind other than 0 and 1 lands here, so the owner must then be a
                // DelayToastDialog or the cast throws ClassCastException.
                DelayToastDialog dialog = (DelayToastDialog) this.owner;
                int i4 = DelayToastDialog.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(dialog, "this$0");
                // The countdown is interrupted and secondsLeft is zeroed under the same lock. Code
                // that reads them under dialog.LOCK therefore never sees one changed without the
                // other.
                synchronized (dialog.LOCK) {
                    dialog.countdown.interrupt();
                    dialog.secondsLeft = 0;
                    Unit unit = Unit.INSTANCE;
                }
                break;
        }
    }

    /**
     * kind and owner must match as onDismiss expects. A mismatch only shows up when the dialog is
     * dismissed.
     */
    public DismissListener(View.OnCreateContextMenuListener onCreateContextMenuListener, int i2) {
        this.kind = i2;
        this.owner = onCreateContextMenuListener;
    }
}
