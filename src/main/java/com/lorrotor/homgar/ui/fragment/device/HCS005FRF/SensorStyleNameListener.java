/*
 * Receives a colour string picked for the sensor style, stores it in the fragment's textColor and
 * redraws the preview so the new colour shows at once. This callback saves nothing itself.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS005FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SensorStyleNameListener extends Lambda implements Function1 {
    public final SensorStyleFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        String color = (String) arg;
        Intrinsics.checkNotNullParameter(color, "it");
        this.fragment.textColor = color;
        this.fragment.refreshPreview();
        return Unit.INSTANCE;
    }

    public SensorStyleNameListener(SensorStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
