/*
 * Takes an integer picked by the user, stores it as the auto-flushing fragment's durationSeconds
 * and asks the fragment to redraw.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AutoFlushingIntValueListener extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final HTV113FRF_V4AutoFlushingFragment fragment;
    public AutoFlushingIntValueListener(HTV113FRF_V4AutoFlushingFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(Integer value) {
        int duration = value;
        // The field is written before refreshUi, so the redraw reads the new value. A null Integer
        // would fail on unboxing just above.
        fragment.durationSeconds = duration;
        fragment.refreshUi();
        return Unit.INSTANCE;
    }
}
