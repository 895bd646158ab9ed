/*
 * Takes a Number, stores its int value as the style fragment's transparency, and re-applies the
 * style so the new value takes effect.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0528ARF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class IntSettingListener extends Lambda implements Function1 {
    public final HCS0528ARFStyleFragment fragment;

    public IntSettingListener(HCS0528ARFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // intValue drops any fraction, so 45.7 becomes 45; a non-Number argument throws
        // ClassCastException.
        int value = ((Number) o).intValue();
        this.fragment.transparency = value;
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
