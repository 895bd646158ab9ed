/*
 * Stores text chosen by the user in the style fragment's styleTextValue, then calls refreshStyle
 * so the redraw sees the new text.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StyleValueTextListener extends Lambda<Unit> implements Function1<String, Unit> {
    public final HTV113FRF_V4StyleFragment fragment;
    public StyleValueTextListener(HTV113FRF_V4StyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(String value) {
        String value2 = value;
        // A null value throws here, before the fragment is changed.
        Intrinsics.checkNotNullParameter(value2, "it");
        fragment.styleTextValue = value2;
        fragment.refreshStyle();
        return Unit.INSTANCE;
    }
}
