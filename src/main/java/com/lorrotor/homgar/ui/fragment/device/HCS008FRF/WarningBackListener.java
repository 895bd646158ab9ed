/*
 * Hint-dialog callback on the HCS008FRF warning screen. It dismisses the dialog and then pops the
 * warning fragment from the back stack, leaving without calling saveWarningSettings. Unit is
 * returned because the callback implements Function1.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WarningBackListener extends Lambda implements Function1 {
    public final HCS008FRFWarningFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        HintDialog dialog = (HintDialog) arg;
        Intrinsics.checkNotNullParameter(dialog, "it");

        dialog.dismiss();
        HCS008FRFWarningFragment warningFragment = this.fragment;
        int zeroValue = HCS008FRFWarningFragment.ZERO_VALUE;
        warningFragment.popBackStack();
        return Unit.INSTANCE;
    }

    public WarningBackListener(HCS008FRFWarningFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
