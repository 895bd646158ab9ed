/*
 * Confirm handler of the unbind hint dialog on the sensor settings screen. It dismisses the dialog
 * first, then collects the home's hid and the main device's iotId, falling back to empty strings.
 * It then asks the fragment's presenter to delete the sub-device at the fragment's deviceAddr
 * under the fragment's mid.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS005FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.SubDeviceModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SensorUnbindListener extends Lambda implements Function1 {
    public final SensorSettingsFragment fragment;

    @Override
    public final Object invoke(Object arg) {
        HintDialog dialog = (HintDialog) arg;
        Intrinsics.checkNotNullParameter(dialog, "it");

        dialog.dismiss();
        SubDeviceModel presenter = (SubDeviceModel) this.fragment.getPresenter();
        Home home = Business.INSTANCE.getMHome();
        String iotId = "";
        String hid;
        // Either a null home or a null hid yields an empty hid rather than null.
        if (home == null || (hid = home.getHid()) == null) {
            hid = "";
        }

        SensorSettingsFragment settingsFragment = this.fragment;
        String mid = settingsFragment.mid;
        MainDevice mainDevice = settingsFragment.mainDevice;
        if (mainDevice != null) {
            String deviceIotId = mainDevice.getIotId();
            if (deviceIotId != null) {
                iotId = deviceIotId;
            }
        }

        // The argument order differs from renameSubDevice: the address comes first, then hid, mid
        // and iotId.
        presenter.deleteSubDevice(this.fragment.deviceAddr, hid, mid, iotId);
        return Unit.INSTANCE;
    }

    public SensorUnbindListener(SensorSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }
}
