package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Confirm callback for the backlight dialog. It only calls saveBacklight on the fragment
 * and does not dismiss the dialog here.
 */
public final class BacklightConfirmHandler extends Lambda implements Function1 {
    public final HWS388WRFBacklightFragment fragment;
    public BacklightConfirmHandler(HWS388WRFBacklightFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        HintDialog it = (HintDialog) p1;
        Intrinsics.checkNotNullParameter(it, "it");
        this.fragment.saveBacklight();
        return Unit.INSTANCE;
    }
}
