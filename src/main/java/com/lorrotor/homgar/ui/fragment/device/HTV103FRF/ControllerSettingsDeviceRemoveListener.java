/*
 * One-argument callback that takes a HintDialog, dismisses it and asks the fragment's presenter to
 * delete a sub-device. It first collects four values: the fragment's address, the current home's
 * hid, the fragment's mid and the main device's iotId. A missing hid or iotId becomes an empty
 * string, so the presenter never receives null for those two.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.device.ControllerSettingsPresenter;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ControllerSettingsDeviceRemoveListener extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final ControllerSettingsFragment fragment;

    public ControllerSettingsDeviceRemoveListener(ControllerSettingsFragment controllerSettingsFragment) {
        super(1);
        this.fragment = controllerSettingsFragment;
    }

    @Override
    public final Unit invoke(HintDialog hintDialog) {
        Intrinsics.checkNotNullParameter(hintDialog, "it");
        hintDialog.dismiss();
        // The fragment's presenter is its ControllerSettingsPresenter.
        ControllerSettingsPresenter presenter = this.fragment.getPresenter();
        Home mHome = Business.INSTANCE.getMHome();
        // str starts empty and is reused below as the iotId fallback, so hid and iotId share the
        // same empty default.
        String str = "";
        String hid = mHome != null ? mHome.getHid() : null;
        if (hid == null) {
            hid = str;
        }
        String mid = this.fragment.mid;
        MainDevice mainDevice = this.fragment.mainDevice;
        if (mainDevice != null) {
            String iotId = mainDevice.getIotId();
            if (iotId != null) {
                str = iotId;
            }
        }
        // address and mid are passed straight from the fragment with no fallback, unlike hid and
        // iotId.
        presenter.deleteSubDevice(this.fragment.address, hid, mid, str);
        return Unit.INSTANCE;
    }
}
