/*
 * Confirms unbinding the main device. It closes the hint dialog, then asks the presenter's
 * deleteDevice to remove the device using the current home's hid, the fragment's deviceMid and the
 * main device's IoT id.
 */
package com.lorrotor.homgar.ui.fragment.device.HIS019WRF_V3;

import android.app.Dialog;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.ConsoleSettingsPresenter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HIS019SettingsUnbindConfirm extends Lambda implements Function1 {

    public final HIS019WRF_V3SettingsFragment fragment;

    public HIS019SettingsUnbindConfirm(HIS019WRF_V3SettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        Dialog dialog = (HintDialog) o;
        dialog.dismiss();
        ConsoleSettingsPresenter presenter2 = fragment.getPresenter();

        Home home = Business.INSTANCE.getMHome();
        String iotId = "";
        String hid;
        // No home or a null hid becomes an empty string, so the delete is still requested.
        if (home == null || (hid = home.getHid()) == null) {
            hid = "";
        }

        // deviceMid is passed as it is, without the empty-string fallback that hid and iotId get.
        String deviceMid = fragment.deviceMid;
        MainDevice mainDevice = fragment.mainDevice;
        if (mainDevice != null) {
            String deviceIotId = mainDevice.getIotId();
            if (deviceIotId != null) {
                iotId = deviceIotId;
            }
        }
        presenter2.deleteDevice(hid, deviceMid, iotId);
        return Unit.INSTANCE;
    }

}
