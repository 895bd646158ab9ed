/*
 * Confirm callback of the week-day dialog opened by RepeatClickAction. It scans the day flags for
 * any false entry and sets the temporary plan's repeat mode and day array to match, then refreshes
 * the repeat label. Because an all-days choice is stored as mode 1, RepeatClickAction reopens such
 * a plan with every day ticked.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import android.widget.TextView;

import app.activity.ReactViewUtils;

import com.lorrotor.homgar.bean.PlanBeanNew;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Applies the chosen week days to the temporary plan: all days selected means
 * repeat mode 1 with no single days, otherwise repeat mode 4 with the given days.
 */
public final class RepeatDaysSelectAction extends Lambda implements Function1 {
    public final BlePlanSettingsFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        Boolean[] days = (Boolean[]) p1;
        // A null array throws at once, before the plan is touched.
        Intrinsics.checkNotNullParameter(days, "days");
        // z starts true and becomes false at the first unticked day, where the scan stops; an
        // empty array leaves it true.
        boolean z = true;
        Iterator it = ReactViewUtils.asList(days);
        while (true) {
            if (!it.hasNext()) {
                break;
            } else if (!((Boolean) it.next()).booleanValue()) {
                z = false;
                break;
            }
        }
        // Examples: six days ticked and one unticked gives mode 4 with that array; all seven
        // ticked gives mode 1 with cleared flags; none ticked still gives mode 4 with an all-false
        // array.
        if (!z) {
            PlanBeanNew planBeanNew = this.fragment.tempPlan;
            if (planBeanNew != null) {
                planBeanNew.setRepeatMode(4);
                PlanBeanNew planBeanNew2 = this.fragment.tempPlan;
                if (planBeanNew2 != null) {
                    // The dialog's array is handed to the plan as given.
                    planBeanNew2.setRepeatDay(days);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                throw null;
            }
        } else {
            PlanBeanNew planBeanNew3 = this.fragment.tempPlan;
            if (planBeanNew3 != null) {
                planBeanNew3.setRepeatMode(1);
                PlanBeanNew planBeanNew4 = this.fragment.tempPlan;
                if (planBeanNew4 != null) {
                    // Mode 1 already means every day, so the individual flags are reset to seven
                    // FALSE entries.
                    Boolean[] boolArr = new Boolean[7];
                    for (int i = 0; i < 7; i++) {
                        boolArr[i] = Boolean.FALSE;
                    }
                    planBeanNew4.setRepeatDay(boolArr);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                throw null;
            }
        }
        // The label is read only after both mode and days are set, so getRepeatTime reflects the
        // new choice. A missing tvRepeat throws.
        TextView bleTimingFragment_tvRepeat = this.fragment.tvRepeat;
        if (bleTimingFragment_tvRepeat != null) {
            PlanBeanNew planBeanNew5 = this.fragment.tempPlan;
            if (planBeanNew5 != null) {
                bleTimingFragment_tvRepeat.setText(planBeanNew5.getRepeatTime());
                return Unit.INSTANCE;
            }
            Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
        throw null;
    }

    public RepeatDaysSelectAction(BlePlanSettingsFragment blePlanSettingsFragment) {
        super(1);
        this.fragment = blePlanSettingsFragment;
    }
}
