/*
 * Confirm callback of the interval dialog opened by RepeatClickAction. It receives the chosen
 * interval count, switches the temporary plan to repeat mode 5, stores the count and rewrites the
 * repeat label from getRepeatTime. Unlike the week-day path, it leaves the plan's repeat days as
 * they were.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import android.widget.TextView;

import com.lorrotor.homgar.bean.PlanBeanNew;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Switches the temporary plan to interval repeat (mode 5) with the chosen interval.
 */
public final class IntervalSelectAction extends Lambda implements Function1 {
    public final BlePlanSettingsFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        int intValue = ((Number) p1).intValue();
        PlanBeanNew planBeanNew = this.fragment.tempPlan;
        if (planBeanNew != null) {
            // Mode and count are both set before getRepeatTime is read, so the label reflects the
            // new interval.
            planBeanNew.setRepeatMode(5);
            PlanBeanNew planBeanNew2 = this.fragment.tempPlan;
            if (planBeanNew2 != null) {
                planBeanNew2.setIntervalNum(intValue);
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
                // A missing tvRepeat throws only after the plan has changed, so the new mode and
                // interval remain in the plan.
                Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
        throw null;
    }

    public IntervalSelectAction(BlePlanSettingsFragment blePlanSettingsFragment) {
        super(1);
        this.fragment = blePlanSettingsFragment;
    }
}
