/*
 * When invoked, passes its fragment to saveModules on the companion of
 * HIS019WRF_V3SensorListFragment.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HIS019SensorListResetConfirm extends Lambda implements Function1 {

    public final HIS019WRF_V3SensorListFragment fragment;

    public HIS019SensorListResetConfirm(HIS019WRF_V3SensorListFragment fragment_) {
        super(1);
        this.fragment = fragment_;
    }

    @Override
    public final Object invoke(Object o) {
        // The argument is unused, so any value, including null, starts the save.
        HIS019WRF_V3SensorListFragment.Companion.saveModules(fragment);
        return Unit.INSTANCE;
    }

}
