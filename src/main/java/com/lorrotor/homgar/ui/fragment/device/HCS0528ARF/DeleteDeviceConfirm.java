/*
 * Handles the confirm button of a HintDialog on the settings screen. It closes the dialog, then
 * asks the fragment's presenter to delete the sub-device, passing the fragment's addr, the current
 * home id, the fragment's mid and the main device's IoT id.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0528ARF;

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
    public final HCS0528ARFSettingsFragment fragment;

    public DeleteDeviceConfirm(HCS0528ARFSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        // The dialog closes first, so it is already gone if the null check below throws.
        it.dismiss();
        DeviceActionPresenter presenter = (DeviceActionPresenter) this.fragment.getPresenter();
        String homeId = AppUtils.getHomeId(Business.INSTANCE);
        String mid = this.fragment.mid;
        MainDevice mainDevice = this.fragment.mainDevice;
        // A null main device throws NullPointerException here, and no delete request is sent.
        Objects.requireNonNull(mainDevice);
        presenter.deleteSubDevice(this.fragment.addr, homeId, mid, mainDevice.getIotId());
        return Unit.INSTANCE;
    }
}
