/*
 * When invoked, hands its fragment to the static HCS999FRF_PStyleFragment.saveStyle.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRF_PStyleResetConfirm extends Lambda implements Function1 {

    public final HCS999FRF_PStyleFragment fragment;

    public HCS999FRF_PStyleResetConfirm(HCS999FRF_PStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The argument is ignored, so the save runs for any value passed, null included.
        HCS999FRF_PStyleFragment.saveStyle(fragment);
        return Unit.INSTANCE;
    }

}
