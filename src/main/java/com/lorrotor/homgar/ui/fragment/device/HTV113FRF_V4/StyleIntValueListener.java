/*
 * Stores an integer chosen by the user in the style fragment's styleIntValue and redraws the style
 * view.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StyleIntValueListener extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final HTV113FRF_V4StyleFragment fragment;
    public StyleIntValueListener(HTV113FRF_V4StyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(Integer value) {
        int it = value;
        // The field is written before refreshStyle, so the redraw uses the new value. A null
        // Integer fails on unboxing just above.
        fragment.styleIntValue = it;
        fragment.refreshStyle();
        return Unit.INSTANCE;
    }
}
