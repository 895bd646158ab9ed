/*
 * Confirm callback for the season-plan HintDialog. It calls saveSeasonPlan on the captured
 * fragment and does not dismiss the dialog itself.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Saves the season plan when the hint dialog is confirmed.
 */
public final class PlanSeasonHintConfirmAction extends Lambda implements Function1 {
    public final BlePlanSeasonFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        HintDialog it = (HintDialog) p1;
        // The dialog argument is only null-checked, not otherwise used.
        Intrinsics.checkNotNullParameter(it, "it");
        fragment.saveSeasonPlan();
        return Unit.INSTANCE;
    }

    public PlanSeasonHintConfirmAction(BlePlanSeasonFragment blePlanSeasonFragment) {
        super(1);
        this.fragment = blePlanSeasonFragment;
    }
}
