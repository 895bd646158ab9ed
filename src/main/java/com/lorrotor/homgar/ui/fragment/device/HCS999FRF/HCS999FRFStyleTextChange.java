/*
 * Stores the string passed in as the style fragment's text color, then calls updateColors, the
 * same refresh the transparency callback uses.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRFStyleTextChange extends Lambda implements Function1 {

    public final HCS999FRFStyleFragment fragment;

    public HCS999FRFStyleTextChange(HCS999FRFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // Null passes this cast and is stored as is; a non-String argument throws
        // ClassCastException.
        String it = (String) o;
        fragment.textColor = it;
        fragment.updateColors();
        return Unit.INSTANCE;
    }

}
