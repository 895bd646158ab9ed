/*
 * Stores a numeric selection as the _P style fragment's transparency, then calls applyTextColor so
 * the text color is reapplied with it.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRF_PStyleIntChange extends Lambda implements Function1 {

    public final HCS999FRF_PStyleFragment fragment;

    public HCS999FRF_PStyleIntChange(HCS999FRF_PStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // intValue truncates non-integer numbers, for example 7.8 becomes 7.
        int it = ((Number) o).intValue();
        fragment.transparency = it;
        fragment.applyTextColor();
        return Unit.INSTANCE;
    }

}
