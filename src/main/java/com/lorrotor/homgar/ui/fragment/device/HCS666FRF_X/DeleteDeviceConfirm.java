/*
 * Confirm action of a HintDialog on the settings screen. It dismisses the dialog, then asks the
 * presenter to delete the sub-device, using the fragment's deviceAddr and mid plus the current
 * home's hid and the main device's IoT id. A missing home, hid, main device or IoT id becomes an
 * empty string, so the request is still sent.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.DeviceActionPresenter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DeleteDeviceConfirm extends Lambda implements Function1 {
    public final HCS666FRF_XSettingsFragment fragment;

    public DeleteDeviceConfirm(HCS666FRF_XSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o) {
        HintDialog it = (HintDialog) o;
        // The dialog closes before the request is built.
        it.dismiss();
        DeviceActionPresenter presenter = (DeviceActionPresenter) this.fragment.getPresenter();
        Home mHome = Business.INSTANCE.getMHome();
        // No current home, or a home whose hid is null, both end up as an empty string below.
        String hid = mHome != null ? mHome.getHid() : null;
        if (hid == null) {
            hid = "";
        }
        String mid = this.fragment.mid;
        MainDevice mainDevice = this.fragment.mainDevice;
        // A null main device, or one with a null IoT id, yields an empty string rather than an
        // exception.
        String iotId = mainDevice != null ? mainDevice.getIotId() : null;
        if (iotId == null) {
            iotId = "";
        }
        presenter.deleteSubDevice(this.fragment.deviceAddr, hid, mid, iotId);
        return Unit.INSTANCE;
    }
}
