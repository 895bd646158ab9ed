/*
 * Passes the confirm of a correction hint dialog to the fragment. The dialog argument is only cast
 * and null-checked, and Unit is returned to satisfy Function1.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Confirm handler that saves through the fragment's saveCorrection. It does not dismiss the
 * dialog itself.
 */
public final class CorrectionResetListener extends Lambda implements Function1 {
    public final HCS008FRFCorrectionFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        // A null argument passes the cast and is then rejected by checkNotNullParameter with an
        // exception, so saveCorrection is not reached.
        Intrinsics.checkNotNullParameter((HintDialog) arg, "it");
        this.fragment.saveCorrection();
        return Unit.INSTANCE;
    }

    public CorrectionResetListener(HCS008FRFCorrectionFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
