/*
 * String selection callback for the second-sensor style fragment. It stores the chosen string in
 * colorHex and reapplies the style.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SensorStyleStringSelectAction extends Lambda<Unit> implements Function1<String, Unit> {
    public final SecondSensorStyleFragment fragment;

    public SensorStyleStringSelectAction(SecondSensorStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(String str) {
        onSelected(str);
        return Unit.INSTANCE;
    }

    public final void onSelected(String it) {
        // A null selection throws NullPointerException here and leaves colorHex unchanged.
        Intrinsics.checkNotNullParameter(it, "it");
        this.fragment.colorHex = it;
        // Called after the assignment so that applyStyle reads the newly chosen colour string.
        this.fragment.applyStyle();
    }
}
