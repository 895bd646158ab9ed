/*
 * Whatever argument it receives, requests the device mode for the fragment's deviceMid and the
 * main device's IoT id, and stores the returned handle in disposable.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import com.lorrotor.homgar.bean.MainDevice;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HIS019SettingsLoadState extends Lambda implements Function1 {

    public final HIS019WRF_V3SettingsFragment fragment;

    public HIS019SettingsLoadState(HIS019WRF_V3SettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        MainDevice mainDevice = fragment.mainDevice;
        // With no main device nothing is requested and disposable keeps its previous value.
        if (mainDevice != null)
            fragment.disposable = fragment.getPresenter().setDeviceMode(fragment.deviceMid, mainDevice.getIotId());
        return Unit.INSTANCE;
    }

}
