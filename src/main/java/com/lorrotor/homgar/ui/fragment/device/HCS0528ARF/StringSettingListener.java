/*
 * Takes a String, stores it unchanged in the style fragment's textColorHex field, and re-applies
 * the style.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0528ARF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StringSettingListener extends Lambda implements Function1 {
    public final HCS0528ARFStyleFragment fragment;

    public StringSettingListener(HCS0528ARFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        String it = (String) o;
        // The string is not parsed or checked here; applyStyle is the consumer of the stored
        // value.
        this.fragment.textColorHex = it;
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
