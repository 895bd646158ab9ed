/*
 * Confirm callback for a hint dialog on the second-sensor correction fragment. It closes the
 * dialog and then leaves the fragment through popBackStack.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SensorCorrectionPopAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final SecondSensorCorrectionFragment fragment;

    public SensorCorrectionPopAction(SecondSensorCorrectionFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(HintDialog hintDialog) {
        onConfirm(hintDialog);
        return Unit.INSTANCE;
    }

    public final void onConfirm(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The dialog is closed before the fragment is popped. A null dialog fails the check above
        // before either step runs.
        it.dismiss();
        this.fragment.popBackStack();
    }
}
