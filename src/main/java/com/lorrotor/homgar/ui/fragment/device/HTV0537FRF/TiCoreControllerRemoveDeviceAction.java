/*
 * Confirm callback that removes a sub-device. It dismisses the dialog, then gathers the home's
 * hid, the fragment's mid and the main device's iotId. It substitutes "" for a missing home, hid,
 * main device or iotId, and passes these with the fragment's address to
 * ControllerSettingsPresenter.deleteSubDevice.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

import app.device.ControllerSettingsPresenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TiCoreControllerRemoveDeviceAction extends Lambda<Unit> implements Function1<HintDialog, Unit> {
    public final TiCoreControllerSettingsFragment fragment;

    public TiCoreControllerRemoveDeviceAction(TiCoreControllerSettingsFragment tiCoreControllerSettingsFragment) {
        super(1);
        this.fragment = tiCoreControllerSettingsFragment;
    }

    @Override
    public final Unit invoke(HintDialog it) {
        Intrinsics.checkNotNullParameter(it, "it");
        it.dismiss();
        // The presenter must be a ControllerSettingsPresenter, or this cast throws ClassCastException.
        ControllerSettingsPresenter controllerSettingsPresenter = (ControllerSettingsPresenter) this.fragment.getPresenter();
        // When no home is set, or it has no hid, hid becomes "".
        Home mHome = Business.INSTANCE.getMHome();
        // Defaults to "" and is replaced only when mainDevice and its iotId are both non-null.
        String iotId = "";
        String hid;
        if (mHome == null || (hid = mHome.getHid()) == null) {
            hid = "";
        }
        // mid is passed as read, without the empty-string fallback used for hid and iotId.
        String mid = this.fragment.mid;
        MainDevice mainDevice = this.fragment.mainDevice;
        if (mainDevice != null) {
            String mainIotId = mainDevice.getIotId();
            if (mainIotId != null) {
                iotId = mainIotId;
            }
        }
        controllerSettingsPresenter.deleteSubDevice(this.fragment.address, hid, mid, iotId);
        return Unit.INSTANCE;
    }
}
