/*
 * One-argument callback that writes an integer into the style fragment's transparency field and
 * immediately re-applies the style.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ControllerStyleIntListener extends Lambda implements Function1 {
    public final ControllerStyleFragment fragment;

    public ControllerStyleIntListener(ControllerStyleFragment controllerStyleFragment) {
        super(1);
        this.fragment = controllerStyleFragment;
    }

    @Override
    public final Object invoke(Object o) {
        int i = ((Number) o).intValue();
        // The field must be set before applyStyle so the redraw reads the new value; no range
        // check is made here.
        this.fragment.transparency = i;
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
