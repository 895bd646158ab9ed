/*
 * Confirm callback for the second-sensor settings delete hint dialog: invoke forwards to
 * onConfirm, which closes the dialog and asks the fragment's SubDeviceModel presenter to delete
 * the sub-device. It sends the fragment's address and mid, the current home's hid and the main
 * device's iotId, using an empty string for a missing hid or iotId.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS021FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.device.SubDeviceModel;

public final class SensorSettingsDeleteAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final SecondSensorSettingsFragment fragment;

    public SensorSettingsDeleteAction(SecondSensorSettingsFragment fragment) {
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
        // Throws ClassCastException if the fragment's presenter is not a SubDeviceModel.
        SubDeviceModel subDeviceModel = (SubDeviceModel) this.fragment.getPresenter();
        Home mHome = Business.INSTANCE.getMHome();
        String str = "";
        String hid = mHome == null ? null : mHome.getHid();
        if (hid == null) {
            // With no current home, or a home without a hid, the empty string is sent instead of
            // null.
            hid = "";
        }
        SecondSensorSettingsFragment settingsFragment = this.fragment;
        String mid = settingsFragment.mid;
        MainDevice mainDevice = settingsFragment.mainDevice;
        if (mainDevice != null) {
            String iotId = mainDevice.getIotId();
            if (iotId != null) {
                // str keeps its empty default when there is no main device or its iotId is null.
                str = iotId;
            }
        }
        subDeviceModel.deleteSubDevice(this.fragment.address, hid, mid, str);
    }
}
