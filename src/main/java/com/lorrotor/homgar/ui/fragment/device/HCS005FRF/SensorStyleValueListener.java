/*
 * Takes a numeric value from the style controls and truncates it to an int, so 37.9 becomes 37. It
 * stores the result as the fragment's transparency and refreshes the preview.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS005FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SensorStyleValueListener extends Lambda implements Function1 {
    public final SensorStyleFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        int transparency = ((Number) arg).intValue();
        this.fragment.transparency = transparency;
        this.fragment.refreshPreview();
        return Unit.INSTANCE;
    }

    public SensorStyleValueListener(SensorStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
