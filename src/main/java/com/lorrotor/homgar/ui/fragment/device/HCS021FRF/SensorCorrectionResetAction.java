/*
 * Confirm callback for a hint dialog on the second-sensor correction fragment. It hands the
 * fragment to the static saveCorrection, which does all the work.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SensorCorrectionResetAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final SecondSensorCorrectionFragment fragment;

    public SensorCorrectionResetAction(SecondSensorCorrectionFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(HintDialog hintDialog) {
        onConfirm(hintDialog);
        return Unit.INSTANCE;
    }

    public final void onConfirm(HintDialog it) {
        // The dialog is only null-checked. Unlike the pop action beside it, this callback does not
        // dismiss it.
        Intrinsics.checkNotNullParameter(it, "it");
        SecondSensorCorrectionFragment.saveCorrection(this.fragment);
    }
}
