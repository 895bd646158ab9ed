/*
 * Takes a Number, stores its int value as the style fragment's transparency, and re-applies the
 * style immediately.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class IntSettingListener extends Lambda implements Function1 {
    public final HCS666FRF_XStyleFragment fragment;

    public IntSettingListener(HCS666FRF_XStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // intValue discards any fraction, so 12.5 becomes 12; a non-Number argument throws
        // ClassCastException.
        int value = ((Number) o).intValue();
        this.fragment.transparency = value;
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
