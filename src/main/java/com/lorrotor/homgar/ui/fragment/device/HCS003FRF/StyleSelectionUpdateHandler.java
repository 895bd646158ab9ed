/*
 * Callback that stores the intValue of a Number in the HCS003FRF style fragment's transparency
 * field and then calls refreshStyle; a Double of 0.75 would be stored as 0.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

public final class StyleSelectionUpdateHandler extends Lambda implements Function1 {
    public final HCS003FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        int intValue = ((Number) obj).intValue();
        HCS003FRFStyleFragment styleFragment = this.fragment;
        styleFragment.transparency = intValue;
        styleFragment.refreshStyle();
        return Unit.INSTANCE;
    }

    public StyleSelectionUpdateHandler(HCS003FRFStyleFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
