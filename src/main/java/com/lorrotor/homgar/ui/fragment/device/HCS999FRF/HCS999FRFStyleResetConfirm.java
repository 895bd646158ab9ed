/*
 * When invoked, passes its fragment to HCS999FRFStyleFragment's static saveStyle.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS999FRF;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HCS999FRFStyleResetConfirm extends Lambda implements Function1 {

    public final HCS999FRFStyleFragment fragment;

    public HCS999FRFStyleResetConfirm(HCS999FRFStyleFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The invoke argument is never read, so any value, including null, triggers the save.
        HCS999FRFStyleFragment.saveStyle(fragment);
        return Unit.INSTANCE;
    }

}
