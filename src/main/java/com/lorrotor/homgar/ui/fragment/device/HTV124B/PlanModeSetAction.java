/*
 * Callback that passes the chosen integer mode straight into the temporary plan and then redraws
 * the plan screen.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import com.lorrotor.homgar.bean.PlanBeanNew;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Stores the chosen mode in the temporary plan and refreshes the UI.
 */
public final class PlanModeSetAction extends Lambda implements Function1 {
    public final BlePlanSettingsFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        int intValue = ((Number) p1).intValue();
        PlanBeanNew planBeanNew = this.fragment.tempPlan;
        if (planBeanNew != null) {
            // No range check here: any integer the caller sends is stored as the mode.
            planBeanNew.setMode(intValue);
            this.fragment.refreshUi();
            return Unit.INSTANCE;
        }
        // A null tempPlan throws before refreshUi, leaving the screen unchanged.
        Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
        throw null;
    }

    public PlanModeSetAction(BlePlanSettingsFragment blePlanSettingsFragment) {
        super(1);
        this.fragment = blePlanSettingsFragment;
    }
}
