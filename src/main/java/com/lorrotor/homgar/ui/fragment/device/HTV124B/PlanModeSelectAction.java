/*
 * Control-mode callback for the plan settings screen. It resets the temporary plan's water volume
 * to suit the chosen mode, then redraws the screen through refreshUi.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import com.lorrotor.homgar.bean.PlanBeanNew;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Sets the temporary plan's water volume for the chosen control mode and refreshes the UI.
 */
public final class PlanModeSelectAction extends Lambda implements Function1 {
    public final BlePlanSettingsFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        PlanBeanNew.PlanControlMode it = (PlanBeanNew.PlanControlMode) p1;
        Intrinsics.checkNotNullParameter(it, "it");
        // Water-usage mode gets a starting volume of 1.0; every other mode gets 0.0.
        if (it == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
            PlanBeanNew planBeanNew = this.fragment.tempPlan;
            if (planBeanNew != null) {
                planBeanNew.setWaterVolume(1.0f);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                throw null;
            }
        } else {
            PlanBeanNew planBeanNew2 = this.fragment.tempPlan;
            if (planBeanNew2 != null) {
                planBeanNew2.setWaterVolume(0.0f);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                throw null;
            }
        }
        // Reached only after the volume is written; a null tempPlan throws first and the screen is
        // not refreshed.
        this.fragment.refreshUi();
        return Unit.INSTANCE;
    }

    public PlanModeSelectAction(BlePlanSettingsFragment blePlanSettingsFragment) {
        super(1);
        this.fragment = blePlanSettingsFragment;
    }
}
