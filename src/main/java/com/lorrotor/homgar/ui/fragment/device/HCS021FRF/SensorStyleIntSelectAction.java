/*
 * Integer selection callback for the second-sensor style fragment. It stores the chosen value in
 * the fragment's alpha and reapplies the style.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SensorStyleIntSelectAction extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final SecondSensorStyleFragment fragment;

    public SensorStyleIntSelectAction(SecondSensorStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(Integer num) {
        // Unboxing a null Integer throws NullPointerException. Otherwise the primitive overload
        // does the work.
        invoke(num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(int i) {
        this.fragment.alpha = i;
        // Runs after the assignment so applyStyle sees the new value; choosing 80 sets alpha to 80
        // and then applies it.
        this.fragment.applyStyle();
    }
}
