/*
 * Integer callback that sets the style fragment's transparency and then calls refreshView.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class TiCoreControllerStyleIntUpdater extends Lambda<Unit> implements Function1<Integer, Unit> {
    public final TiCoreControllerStyleFragment fragment;

    public TiCoreControllerStyleIntUpdater(TiCoreControllerStyleFragment tiCoreControllerStyleFragment) {
        super(1);
        this.fragment = tiCoreControllerStyleFragment;
    }

    @Override
    public final Unit invoke(Integer i) {
        // A null Integer throws NullPointerException from intValue. The field is assigned before
        // refreshView, so that call can read the new value.
        this.fragment.transparency = i.intValue();
        this.fragment.refreshView();
        return Unit.INSTANCE;
    }
}
