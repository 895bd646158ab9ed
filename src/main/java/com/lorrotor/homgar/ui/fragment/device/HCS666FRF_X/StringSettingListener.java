/*
 * Takes a String, stores it as given in the style fragment's textColor field, and re-applies the
 * style.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StringSettingListener extends Lambda implements Function1 {
    public final HCS666FRF_XStyleFragment fragment;

    public StringSettingListener(HCS666FRF_XStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        String it = (String) o;
        // The value is not parsed or validated here; applyStyle is what reads it.
        this.fragment.textColor = it;
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
