/*
 * Confirm action of a HintDialog on the settings screen. It dismisses the dialog, then asks the
 * fragment's presenter to delete the sub-device, using the fragment's deviceAddr, the current home
 * id, the fragment's mid and the main device's IoT id.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0530THO;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import java.util.Objects;

import app.device.DeviceActionPresenter;
import kotlin.Unit;
import app.helpers.AppUtils;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DeleteDeviceConfirm extends Lambda implements Function1 {
    public final HCS0530THOSettingsFragment fragment;

    public DeleteDeviceConfirm(HCS0530THOSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        // The dismiss happens before the lookups, so the dialog is closed even if the null check
        // below throws.
        it.dismiss();
        DeviceActionPresenter presenter = (DeviceActionPresenter) this.fragment.getPresenter();
        String homeId = AppUtils.getHomeId(Business.INSTANCE);
        String mid = this.fragment.mid;
        MainDevice mainDevice = this.fragment.mainDevice;
        // A null main device throws NullPointerException here, so no delete request goes out.
        Objects.requireNonNull(mainDevice);
        presenter.deleteSubDevice(this.fragment.deviceAddr, homeId, mid, mainDevice.getIotId());
        return Unit.INSTANCE;
    }
}
