/*
 * Callback for a hint dialog on the HCS008FRF style screen. It dismisses the dialog first and then
 * pops the style fragment off the back stack, leaving the screen without any style being saved by
 * this callback.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StyleBackListener extends Lambda implements Function1 {
    public final HCS008FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        HintDialog dialog = (HintDialog) arg;
        Intrinsics.checkNotNullParameter(dialog, "it");

        dialog.dismiss();
        HCS008FRFStyleFragment styleFragment = this.fragment;
        styleFragment.popBackStack();
        return Unit.INSTANCE;
    }

    public StyleBackListener(HCS008FRFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
