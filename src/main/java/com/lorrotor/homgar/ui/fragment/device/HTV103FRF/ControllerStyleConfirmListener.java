/*
 * One-argument callback for the controller style screen that checks the HintDialog argument is
 * non-null and then calls the fragment's save.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ControllerStyleConfirmListener extends Lambda implements Function1 {
    public final ControllerStyleFragment fragment;

    public ControllerStyleConfirmListener(ControllerStyleFragment controllerStyleFragment) {
        super(1);
        this.fragment = controllerStyleFragment;
    }

    @Override
    public final Object invoke(Object o) {
        Intrinsics.checkNotNullParameter((HintDialog) o, "it");
        // The dialog is not dismissed here, so any closing is left to save or to the dialog
        // itself.
        this.fragment.save();
        return Unit.INSTANCE;
    }
}
