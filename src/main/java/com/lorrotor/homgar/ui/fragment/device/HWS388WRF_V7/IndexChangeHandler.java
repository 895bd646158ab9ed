/*
 * Single-argument callback that stores a chosen index as selectedIndex on the captured
 * HWS388WRF_V7StyleFragment and then calls its refreshUi. The boxed invoke accepts any Number and
 * converts it with intValue, so a Long or Double is narrowed or truncated, e.g. 3.9 becomes 3.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class IndexChangeHandler extends Lambda implements Function1 {
    public final HWS388WRF_V7StyleFragment fragment;

    public IndexChangeHandler(HWS388WRF_V7StyleFragment hWS388WRF_V7StyleFragment) {
        super(1);
        this.fragment = hWS388WRF_V7StyleFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        invoke(((Number) obj).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(int i) {
        HWS388WRF_V7StyleFragment hWS388WRF_V7StyleFragment = this.fragment;
        hWS388WRF_V7StyleFragment.selectedIndex = i;
        // Runs after the field write, so refreshUi sees the new index.
        hWS388WRF_V7StyleFragment.refreshUi();
    }
}
