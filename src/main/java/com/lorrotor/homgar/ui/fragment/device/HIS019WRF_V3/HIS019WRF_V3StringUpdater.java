/*
 * String callback that rejects null, stores the value as the fragment's textColorHex and then
 * calls applyStyle.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HIS019WRF_V3StringUpdater extends Lambda<Unit> implements Function1<String, Unit> {
    public final HIS019WRF_V3StyleFragment fragment;

    public HIS019WRF_V3StringUpdater(HIS019WRF_V3StyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // The field is set before applyStyle is called, so any read of textColorHex inside that
        // call sees the new value.
        this.fragment.textColorHex = it;
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
