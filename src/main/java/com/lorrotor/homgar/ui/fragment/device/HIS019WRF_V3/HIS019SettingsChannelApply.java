/*
 * Runs after the user confirms a channel change. It sends the chosen channel, together with the
 * main device's mid and IoT id, through the presenter's setDeviceChannel and stores the returned
 * handle in the fragment's disposable field.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import com.lorrotor.homgar.bean.MainDevice;

import app.device.ConsoleSettingsPresenter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HIS019SettingsChannelApply extends Lambda implements Function1 {

    public final HIS019WRF_V3SettingsFragment fragment;

    public final int channel;

    public HIS019SettingsChannelApply(HIS019WRF_V3SettingsFragment fragment, int channel) {
        super(1);
        this.fragment = fragment;
        this.channel = channel;
    }

    @Override
    public final Object invoke(Object o) {
        ConsoleSettingsPresenter presenter2 = fragment.getPresenter();
        MainDevice mainDevice = fragment.mainDevice;
        String iotId = "";
        String mid;
        // A missing device or a null mid is replaced by an empty string, so the request is still
        // sent, with mid "" when mainDevice is null.
        if (mainDevice == null || (mid = mainDevice.getMid()) == null) {
            mid = "";
        }
        MainDevice mainDevice1 = fragment.mainDevice;
        if (mainDevice1 != null) {
            String deviceIotId = mainDevice1.getIotId();
            if (deviceIotId != null) {
                iotId = deviceIotId;
            }
        }
        // The disposable field is also written by the mode and rename callbacks, so it holds only
        // the most recent request.
        fragment.disposable = presenter2.setDeviceChannel(channel, mid, iotId);
        return Unit.INSTANCE;
    }

}
