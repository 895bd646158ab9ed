/*
 * Confirm callback for the plan-settings HintDialog. It passes the captured fragment to the static
 * savePlan and does not dismiss the dialog itself.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Saves the plan when the hint dialog is confirmed.
 */
public final class PlanSettingsHintConfirmAction extends Lambda implements Function1 {
    public final BlePlanSettingsFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        HintDialog it = (HintDialog) p1;
        // The dialog argument is only null-checked, not otherwise used.
        Intrinsics.checkNotNullParameter(it, "it");
        BlePlanSettingsFragment.savePlan(fragment);
        return Unit.INSTANCE;
    }

    public PlanSettingsHintConfirmAction(BlePlanSettingsFragment blePlanSettingsFragment) {
        super(1);
        this.fragment = blePlanSettingsFragment;
    }
}
