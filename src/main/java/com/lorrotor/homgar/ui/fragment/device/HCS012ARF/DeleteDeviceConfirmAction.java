/*
 * Confirm callback for the HCS012ARF settings fragment's delete hint dialog: invoke forwards to
 * onConfirm, which closes the dialog and asks the fragment's presenter to delete the sub-device.
 * The request carries the fragment's deviceAddress and mid, the current home's hid and the main
 * device's iotId, with an empty string in place of a missing hid or iotId.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS012ARF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.device.DeviceActionPresenter;

public final class DeleteDeviceConfirmAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final HCS012ARFSettingsFragment fragment;

    public DeleteDeviceConfirmAction(HCS012ARFSettingsFragment fragment) {
        // Arity 1 tells the Kotlin Lambda base that this function takes one argument.
        super(1);
        this.fragment = fragment;
    }

    @Override
    public Unit invoke(HintDialog hintDialog) {
        onConfirm(hintDialog);
        return Unit.INSTANCE;
    }

    public final void onConfirm(HintDialog it) {
        // A null dialog throws NullPointerException here, before anything is dismissed or sent.
        Intrinsics.checkNotNullParameter(it, "it");
        it.dismiss();
        // Throws ClassCastException if the fragment's presenter is not a DeviceActionPresenter.
        DeviceActionPresenter deviceActionPresenter = (DeviceActionPresenter) this.fragment.getPresenter();
        Home mHome = Business.INSTANCE.getMHome();
        String str = "";
        // With no current home, or a home without a hid, the empty string is sent instead of null.
        String hid = mHome == null ? null : mHome.getHid();
        if (hid == null) {
            hid = "";
        }
        HCS012ARFSettingsFragment settingsFragment = this.fragment;
        String mid = settingsFragment.mid;
        MainDevice mainDevice = settingsFragment.mainDevice;
        if (mainDevice != null) {
            String iotId = mainDevice.getIotId();
            if (iotId != null) {
                str = iotId;
            }
        }
        deviceActionPresenter.deleteSubDevice(this.fragment.deviceAddress, hid, mid, str);
    }
}
