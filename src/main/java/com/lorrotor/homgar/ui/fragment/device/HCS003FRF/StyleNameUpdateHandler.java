/*
 * Callback that stores a non-null string in the HCS003FRF style fragment's fontColor field and
 * then calls refreshStyle, so the refresh sees the new value.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StyleNameUpdateHandler extends Lambda implements Function1 {
    public final HCS003FRFStyleFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        String it = (String) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        HCS003FRFStyleFragment styleFragment = this.fragment;
        styleFragment.fontColor = it;
        styleFragment.refreshStyle();
        return Unit.INSTANCE;
    }

    public StyleNameUpdateHandler(HCS003FRFStyleFragment FragSelf) {
        super(1);
        this.fragment = FragSelf;
    }
}
