/*
 * One-argument callback that stores a non-null string as the style fragment's text colour and
 * immediately re-applies the style.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ControllerStyleStringListener extends Lambda implements Function1 {
    public final ControllerStyleFragment fragment;

    public ControllerStyleStringListener(ControllerStyleFragment controllerStyleFragment) {
        super(1);
        this.fragment = controllerStyleFragment;
    }

    @Override
    public final Object invoke(Object o) {
        String str = (String) o;
        Intrinsics.checkNotNullParameter(str, "it");
        // The value is stored unparsed; whatever applyStyle does with it determines how a
        // malformed colour behaves.
        this.fragment.textColor = str;
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
