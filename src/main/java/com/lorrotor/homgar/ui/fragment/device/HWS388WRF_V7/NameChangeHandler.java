/*
 * Callback taking a String that stores it as the captured fragment's deviceName and then calls
 * refreshUi, so the refresh sees the new name.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class NameChangeHandler extends Lambda implements Function1 {
    public final HWS388WRF_V7StyleFragment fragment;

    public NameChangeHandler(HWS388WRF_V7StyleFragment hWS388WRF_V7StyleFragment) {
        super(1);
        this.fragment = hWS388WRF_V7StyleFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        // An argument that is not a String fails this cast with ClassCastException.
        invoke((String) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull String s) {
        // A null argument throws here, before deviceName changes, so the fragment keeps its
        // previous name.
        Intrinsics.checkNotNullParameter(s, "it");
        HWS388WRF_V7StyleFragment hWS388WRF_V7StyleFragment = this.fragment;
        hWS388WRF_V7StyleFragment.deviceName = s;
        hWS388WRF_V7StyleFragment.refreshUi();
    }
}
