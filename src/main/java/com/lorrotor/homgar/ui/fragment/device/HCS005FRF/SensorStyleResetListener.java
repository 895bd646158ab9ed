/*
 * Confirm handler of a hint dialog on the sensor style screen that asks the fragment to save the
 * current style. It only null-checks the dialog and never dismisses it, so closing is left
 * elsewhere.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS005FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SensorStyleResetListener extends Lambda implements Function1 {
    public final SensorStyleFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        Intrinsics.checkNotNullParameter((HintDialog) arg, "it");
        this.fragment.saveStyle();
        return Unit.INSTANCE;
    }

    public SensorStyleResetListener(SensorStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
