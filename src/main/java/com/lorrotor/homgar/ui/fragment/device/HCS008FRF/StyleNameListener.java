/*
 * Receives a colour string picked on the HCS008FRF style screen, stores it in the fragment's
 * textColor and calls applyStyle so the change shows at once. This callback saves nothing itself.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS008FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StyleNameListener extends Lambda implements Function1 {
    public final HCS008FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        String color = (String) arg;
        Intrinsics.checkNotNullParameter(color, "it");

        fragment.textColor = color;
        fragment.applyStyle();
        return Unit.INSTANCE;
    }

    public StyleNameListener(HCS008FRFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
