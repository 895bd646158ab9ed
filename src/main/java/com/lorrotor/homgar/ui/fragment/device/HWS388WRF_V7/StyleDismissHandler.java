/*
 * Callback that closes the given HintDialog and then pops the V7 style fragment off the back
 * stack. Nothing is saved on this path.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StyleDismissHandler extends Lambda implements Function1 {
    public final HWS388WRF_V7StyleFragment fragment;
    public StyleDismissHandler(HWS388WRF_V7StyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        HintDialog it = (HintDialog) p1;
        // A null dialog throws here, before anything is dismissed.
        Intrinsics.checkNotNullParameter(it, "it");
        // Dismiss comes before popBackStack.
        it.dismiss();
        this.fragment.popBackStack();
        return Unit.INSTANCE;
    }
}
