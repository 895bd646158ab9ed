/*
 * Cancel callback for the plan-settings HintDialog. It dismisses the dialog first, then pops the
 * plan fragment off the QMUI back stack without saving the temporary plan.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import com.qmuiteam.qmui.arch.QMUIFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Dismisses the hint dialog, then calls R2() on the plan settings fragment.
 */
public final class PlanSettingsHintDismissAction extends Lambda implements Function1 {
    public final BlePlanSettingsFragment fragment;

    @Override
    public final Object invoke(Object p1) {
        HintDialog it = (HintDialog) p1;
        Intrinsics.checkNotNullParameter(it, "it");
        it.dismiss();
        // The fragment type must extend QMUIFragment for this assignment, which gives access to
        // popBackStack.
        QMUIFragment qmuiFragment = this.fragment;
        qmuiFragment.popBackStack();
        return Unit.INSTANCE;
    }

    public PlanSettingsHintDismissAction(BlePlanSettingsFragment blePlanSettingsFragment) {
        super(1);
        this.fragment = blePlanSettingsFragment;
    }
}
