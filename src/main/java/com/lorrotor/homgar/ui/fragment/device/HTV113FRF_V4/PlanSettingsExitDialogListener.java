/*
 * Handles confirmation of the plan settings exit dialog. The dialog is dismissed first, and then
 * the plan settings fragment is popped off the back stack.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlanSettingsExitDialogListener extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final HTV113FRF_V4PlanSettingsFragment fragment;
    /**
     * Keeps the fragment so invoke can pop it; the Lambda arity of 1 matches the single dialog
     * argument.
     */
    public PlanSettingsExitDialogListener(HTV113FRF_V4PlanSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(HintDialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "it");
        dialog.dismiss();
        fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
