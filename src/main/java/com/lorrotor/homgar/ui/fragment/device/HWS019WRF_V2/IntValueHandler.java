/*
 * Takes a number, stores its int value as the fragment's transparency and calls applyStyle so the
 * new value takes effect.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class IntValueHandler extends Lambda implements Function1 {
    public final HWS019WRF_V2StyleFragment fragment;
    public IntValueHandler(HWS019WRF_V2StyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        // Any Number is accepted and intValue truncates, so 12.7 is stored as 12.
        int value = ((Number) p1).intValue();
        this.fragment.transparency = value;
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
