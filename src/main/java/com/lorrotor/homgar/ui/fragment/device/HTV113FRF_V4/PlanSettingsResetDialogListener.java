/*
 * Runs the plan settings fragment's static savePlan with the fragment when the user confirms the
 * hint dialog. This callback does not dismiss the dialog itself.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlanSettingsResetDialogListener extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final HTV113FRF_V4PlanSettingsFragment fragment;
    public PlanSettingsResetDialogListener(HTV113FRF_V4PlanSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(HintDialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "it");
        // Only the fragment is passed; savePlan reads whatever state the fragment holds at the
        // moment of confirmation.
        HTV113FRF_V4PlanSettingsFragment.savePlan(fragment);
        return Unit.INSTANCE;
    }
}
