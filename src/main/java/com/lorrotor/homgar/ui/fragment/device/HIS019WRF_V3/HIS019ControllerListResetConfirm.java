/*
 * When invoked, passes its fragment to the static HIS019WRF_V3ControllerListFragment.saveChanges.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HIS019ControllerListResetConfirm extends Lambda implements Function1 {

    public final HIS019WRF_V3ControllerListFragment fragment;

    public HIS019ControllerListResetConfirm(HIS019WRF_V3ControllerListFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        // The invoke argument is not read, so the save runs for any value passed.
        HIS019WRF_V3ControllerListFragment.saveChanges(fragment);
        return Unit.INSTANCE;
    }

}
