/*
 * Click handler for the repeat option list of the plan settings screen. Option 5 opens an interval
 * wheel dialog seeded with the plan's current interval; its confirm button goes through
 * WheelConfirmListener to IntervalSelectAction. Option 4 opens a week-day dialog seeded from the
 * current repeat mode and confirmed through RepeatDaysSelectAction. Any other option is written as
 * the repeat mode at once, with all day flags cleared and the label refreshed. The two dialog
 * paths change the plan only when confirmed.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import android.content.Context;
import android.widget.TextView;

import app.dialog.RepeatCustomDialog;
import app.dialog.RepeatIntervalDialog;
import app.dialog.WheelConfirmListener;

import com.lorrotor.homgar.bean.PlanBeanNew;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.ui.ClickBinder;

/**
 * Handles the chosen repeat option: 4 opens the week day dialog, 5 opens the
 * interval dialog, any other value is stored directly as the repeat mode.
 */
public final class RepeatClickAction extends Lambda implements Function1 {
    public final BlePlanSettingsFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        int intValue = ((Number) p1).intValue();
        // Counter used only by the all-days loop in case 1.
        int i = 0;
        if (intValue != 4) {
            if (intValue == 5) {
                // tempPlan is dereferenced here without the guard used below, so a null plan
                // raises NullPointerException rather than the uninitialized-property exception.
                RepeatIntervalDialog repeatIntervalDialog = new RepeatIntervalDialog(this.fragment.getAppContext(), this.fragment.tempPlan.getIntervalNum());
                ClickBinder.bind(repeatIntervalDialog.confirmButton, new WheelConfirmListener(repeatIntervalDialog, new IntervalSelectAction(this.fragment)));
                repeatIntervalDialog.show();
                return Unit.INSTANCE;
            }
            PlanBeanNew planBeanNew = this.fragment.tempPlan;
            if (planBeanNew != null) {
                // Example: option 2 stores repeat mode 2 and then wipes the day flags.
                planBeanNew.setRepeatMode(intValue);
                PlanBeanNew planBeanNew2 = this.fragment.tempPlan;
                if (planBeanNew2 != null) {
                    // Seven flags, all FALSE; the same shape RepeatDaysSelectAction stores for
                    // mode 1.
                    Boolean[] boolArr = new Boolean[7];
                    for (int i2 = 0; i2 < 7; i2++) {
                        boolArr[i2] = Boolean.FALSE;
                    }
                    planBeanNew2.setRepeatDay(boolArr);
                    TextView bleTimingFragment_tvRepeat = this.fragment.tvRepeat;
                    if (bleTimingFragment_tvRepeat != null) {
                        PlanBeanNew planBeanNew3 = this.fragment.tempPlan;
                        if (planBeanNew3 != null) {
                            bleTimingFragment_tvRepeat.setText(planBeanNew3.getRepeatTime());
                            return Unit.INSTANCE;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
            throw null;
        }
        // Every switch branch assigns the dialog, default included, so it is never null below.
        RepeatCustomDialog repeatCustomDialog2 = null;
        switch (this.fragment.tempPlan.getRepeatMode()) {
            // Mode 1 opens with all seven days ticked, matching how RepeatDaysSelectAction stores
            // an all-days choice as mode 1.
            case 1:
                Context appContext = this.fragment.getAppContext();
                Boolean[] boolArr2 = new Boolean[7];
                while (i < 7) {
                    boolArr2[i] = Boolean.TRUE;
                    i++;
                }
                repeatCustomDialog2 = new RepeatCustomDialog(appContext, boolArr2);
                break;
            // Modes 2, 3 and any unmatched value open with no day ticked.
            case 2:
            case 3:
            default:
                Context appContext2 = this.fragment.getAppContext();
                Boolean[] boolArr3 = new Boolean[7];
                for (int i3 = 0; i3 < 7; i3++) {
                    boolArr3[i3] = Boolean.FALSE;
                }
                repeatCustomDialog2 = new RepeatCustomDialog(appContext2, boolArr3);
                break;
            case 4:
                // Mode 4 reuses the plan's stored day array, so the previous selection is shown.
                repeatCustomDialog2 = new RepeatCustomDialog(this.fragment.getAppContext(), this.fragment.tempPlan.getRepeatDay());
                break;
        }
        // Confirm goes through RepeatDaysSelectAction, which picks mode 1 or 4 from the ticked
        // days.
        repeatCustomDialog2.setOnConfirmListener(new RepeatDaysSelectAction(this.fragment));
        repeatCustomDialog2.show();
        return Unit.INSTANCE;
    }

    public RepeatClickAction(BlePlanSettingsFragment blePlanSettingsFragment) {
        super(1);
        this.fragment = blePlanSettingsFragment;
    }
}
