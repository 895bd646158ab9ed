/*
 * Kotlin one-argument function for a hint dialog on the second-sensor style fragment. invoke
 * forwards to onConfirm, which null-checks the dialog and then calls the fragment's own saveStyle
 * method.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Confirm callback that has the sensor style fragment save its style.
 */
public final class SensorStyleResetAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final SecondSensorStyleFragment fragment;

    public SensorStyleResetAction(SecondSensorStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(HintDialog hintDialog) {
        onConfirm(hintDialog);
        return Unit.INSTANCE;
    }

    public final void onConfirm(HintDialog it) {
        // The dialog is only null-checked. Unlike the pop action, this callback does not dismiss
        // it, and a null dialog stops the save before it starts.
        Intrinsics.checkNotNullParameter(it, "it");
        this.fragment.saveStyle();
    }
}
