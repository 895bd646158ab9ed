/*
 * Confirm callback for renaming a sub-device from the HCS003FRF settings screen. Blank input, as
 * judged by MiscUtils.getTrimmedTextLength, shows a toast with the oldName text and keeps the
 * dialog open. Otherwise, a changed name is sent through the fragment's SubDeviceUpdatePresenter
 * with the home, main-device and sub-device identifiers, and the dialog closes.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS003FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.device.SubDeviceUpdatePresenter;

import app.dialog.MiscUtils;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.text.ToastUtil;

public final class RenameSubDeviceHandler extends Lambda implements Function2 {
    /**
     * oldName is used only as the toast text for blank input; device supplies both the name that
     * is compared and the address that is sent.
     */
    public final String oldName;
    public final SubDevice device;
    public final HCS003FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object dialogArg, Object valueArg) {
        EditDialog dialog = (EditDialog) dialogArg;
        String value = (String) valueArg;
        if ((MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0 ? 1 : 0) != 0) {
            ToastUtil.showShortToast(this.oldName);
        } else {
            // The update is sent only when Intrinsics.areEqual does not match value against the device's current
            // name. Either way, the dialog is then dismissed.
            if (!Intrinsics.areEqual(value, this.device.getName())) {
                BaseMvpFragment baseMvpFragment = this.fragment;
                int i = HCS003FRFSettingsFragment.ZERO_VALUE;
                SubDeviceUpdatePresenter subDeviceUpdatePresenter = (SubDeviceUpdatePresenter) baseMvpFragment.getPresenter();
                Home mHome = Business.INSTANCE.getMHome();
                String hid;
                // hid, mid and iotId fall back to the empty string when the home, the main device
                // or the value itself is null, so updateSubDevice always receives non-null
                // strings.
                if (mHome == null || (hid = mHome.getHid()) == null) {
                    hid = "";
                }
                MainDevice mainDevice = this.fragment.mainDevice;
                String mid;
                if (mainDevice == null || (mid = mainDevice.getMid()) == null) {
                    mid = "";
                }
                MainDevice iotDevice = this.fragment.mainDevice;
                String iotId;
                if (iotDevice == null || (iotId = iotDevice.getIotId()) == null) {
                    iotId = "";
                }
                // The address comes from the SubDevice given to the constructor, not from the
                // fragment.
                int addr = this.device.getAddr();
                // value is passed exactly as the dialog supplied it; no trimming happens here.
                subDeviceUpdatePresenter.updateSubDevice(addr, hid, mid, iotId, value, "");
            }
            // Dismissal also runs for an unchanged name, so confirming the same name closes the
            // dialog without any request.
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }

    public RenameSubDeviceHandler(String oldName, SubDevice device, HCS003FRFSettingsFragment fragment) {
        super(2);
        this.oldName = oldName;
        this.device = device;
        this.fragment = fragment;
    }

}
