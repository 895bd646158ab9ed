/*
 * Integer callback that stores the value as the fragment's transparency and then calls applyStyle.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HIS019WRF_V3IntUpdater extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final HIS019WRF_V3StyleFragment fragment;

    public HIS019WRF_V3IntUpdater(HIS019WRF_V3StyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(Integer i) {
        // A null Integer throws NullPointerException here, and the fragment is left unchanged. The
        // field is written before applyStyle, so that call can read the new value.
        this.fragment.transparency = i.intValue();
        this.fragment.applyStyle();
        return Unit.INSTANCE;
    }
}
