/*
 * Reacts to a repeat mode picked for the plan in the plan settings fragment. Mode 4 does not
 * change the plan at once: it opens a RepeatCustomDialog whose confirm callback,
 * PlanSettingsRepeatDaysListener, later writes the chosen days. Any other mode is written to
 * tempPlan straight away with the days cleared, and tvRepeat is updated from getRepeatTime.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import android.widget.TextView;

import com.lorrotor.homgar.bean.PlanBeanNew;

import app.dialog.RepeatCustomDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlanSettingsRepeatModeListener extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final HTV113FRF_V4PlanSettingsFragment fragment;
    public PlanSettingsRepeatModeListener(HTV113FRF_V4PlanSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(Integer mode) {
        int repeatMode = mode;
        RepeatCustomDialog customDialog;
        // mode 4 lets the user pick the days, preselected from the current plan
        if (repeatMode == 4) {
            PlanBeanNew planBeanNew = fragment.tempPlan;
            if (planBeanNew != null) {
                // Sets the dialog's preselection. A daily plan (mode 1) opens with all seven days
                // ticked, a mode 4 plan opens with its stored days, and any other mode opens with
                // none.
                switch (planBeanNew.getRepeatMode()) {
                    case 1:
                        customDialog = new RepeatCustomDialog(fragment.getAppContext(), new Boolean[]{true, true, true, true, true, true, true});
                        break;
                    case 4:
                        customDialog = new RepeatCustomDialog(fragment.getAppContext(), planBeanNew.getRepeatDay());
                        break;
                    default:
                        customDialog = new RepeatCustomDialog(fragment.getAppContext(), new Boolean[]{false, false, false, false, false, false, false});
                        break;
                }
                // The confirm callback gets the same fragment, so the confirmed days land in the
                // same tempPlan and tvRepeat.
                customDialog.setOnConfirmListener(new PlanSettingsRepeatDaysListener(fragment));
                customDialog.show();
                return Unit.INSTANCE;
            }
            // Reached only when tempPlan is null: Kotlin throws
            // UninitializedPropertyAccessException, and throw null never runs.
            Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
            throw null;
        }
        PlanBeanNew planBeanNew2 = fragment.tempPlan;
        if (planBeanNew2 != null) {
            // For example, mode 1 sets repeatMode to 1 and the days to seven false values before
            // the label is refreshed.
            planBeanNew2.setRepeatMode(repeatMode);
            PlanBeanNew planBeanNew3 = fragment.tempPlan;
            if (planBeanNew3 != null) {
                planBeanNew3.setRepeatDay(new Boolean[]{false, false, false, false, false, false, false});
                TextView textView = fragment.tvRepeat;
                if (textView != null) {
                    PlanBeanNew planBeanNew4 = fragment.tempPlan;
                    if (planBeanNew4 != null) {
                        textView.setText(planBeanNew4.getRepeatTime());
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
}
