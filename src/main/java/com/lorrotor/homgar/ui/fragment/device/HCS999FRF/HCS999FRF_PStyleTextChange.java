/*
 * Writes the chosen color string into the _P style fragment's textColor and reapplies it through
 * applyTextColor.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRF_PStyleTextChange extends Lambda implements Function1 {

    public final HCS999FRF_PStyleFragment fragment;

    public HCS999FRF_PStyleTextChange(HCS999FRF_PStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // A null argument is stored unchanged, because casting null to String succeeds.
        String it = (String) o;
        fragment.textColor = it;
        fragment.applyTextColor();
        return Unit.INSTANCE;
    }

}
