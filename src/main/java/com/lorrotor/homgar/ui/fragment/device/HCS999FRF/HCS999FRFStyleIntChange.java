/*
 * Receives a number from a selector, stores it as the style fragment's transparency and calls
 * updateColors so the colors are redrawn with it.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRFStyleIntChange extends Lambda implements Function1 {

    public final HCS999FRFStyleFragment fragment;

    public HCS999FRFStyleIntChange(HCS999FRFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // Any Number subtype is accepted; intValue truncates, so 42.9 is stored as 42.
        int it = ((Number) o).intValue();
        fragment.transparency = it;
        fragment.updateColors();
        return Unit.INSTANCE;
    }

}
