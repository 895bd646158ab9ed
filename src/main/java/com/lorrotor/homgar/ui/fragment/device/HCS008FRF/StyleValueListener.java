/*
 * Takes a numeric value from the style controls and truncates it to an int, so 37.9 becomes 37. It
 * stores the result as the fragment's transparency and calls applyStyle to show it.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StyleValueListener extends Lambda implements Function1 {
    public final HCS008FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        int transparency = ((Number) arg).intValue();
        fragment.transparency = transparency;
        fragment.applyStyle();
        return Unit.INSTANCE;
    }

    public StyleValueListener(HCS008FRFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
