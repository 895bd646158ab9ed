/*
 * Takes a non-null string, stores it as the fragment's textColorHex and calls applyStyle to apply
 * the style with it.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS019WRF_V2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StringValueHandler extends Lambda implements Function1 {
    public final HWS019WRF_V2StyleFragment fragment;
    public StringValueHandler(HWS019WRF_V2StyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1) {
        String it = (String) p1;
        // A null string throws here, before textColorHex changes.
        Intrinsics.checkNotNullParameter(it, "it");
        // The string is stored as given, with no format check in this handler.
        this.fragment.textColorHex = it;
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
