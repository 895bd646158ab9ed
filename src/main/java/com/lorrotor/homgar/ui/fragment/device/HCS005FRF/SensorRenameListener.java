/*
 * Handles the confirm of a rename dialog for a sub-device on the sensor settings screen, taking
 * the dialog and the typed name. A rejected name only shows the stored message. Otherwise the
 * current home's hid and the main device's iotId are gathered from the Business singleton and the
 * fragment, then passed with the name and device to the fragment's presenter before the dialog is
 * dismissed.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS005FRF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.dialog.MiscUtils;
import app.device.SubDeviceModel;
import app.text.ToastUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class SensorRenameListener extends Lambda implements Function2 {
    /**
     * Text shown as a short toast when the typed name is rejected.
     */
    public final String message;
    public final SensorSettingsFragment fragment;
    public final SubDevice device;

    @Override
    public final Object invoke(Object dialogArg, Object valueArg) {
        EditDialog dialog = (EditDialog) dialogArg;
        String e = (String) valueArg;
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", e, "value", e) == 0) {
            // An empty name is rejected with a hint
            ToastUtil.showShortToast(this.message);
        } else {
            SubDeviceModel presenter = (SubDeviceModel) this.fragment.getPresenter();
            Home home = Business.INSTANCE.getMHome();
            String iotId = "";
            String hid;
            // A null home or a null hid both give an empty hid, so renameSubDevice never receives
            // null for it.
            if (home == null || (hid = home.getHid()) == null) {
                hid = "";
            }

            MainDevice mainDevice = this.fragment.mainDevice;
            if (mainDevice != null) {
                String deviceIotId = mainDevice.getIotId();
                if (deviceIotId != null) {
                    iotId = deviceIotId;
                }
            }
            presenter.renameSubDevice(hid, iotId, e, this.device);
            // Only the accepted path calls dismiss; the rejected path returns without closing the
            // dialog.
            dialog.dismiss();
        }

        return Unit.INSTANCE;
    }

    public SensorRenameListener(String message, SensorSettingsFragment fragment, SubDevice device) {
        super(2);
        this.message = message;
        this.fragment = fragment;
        this.device = device;
    }
}
