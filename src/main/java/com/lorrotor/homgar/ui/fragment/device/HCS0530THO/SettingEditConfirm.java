/*
 * Confirm handler for a rename EditDialog on the settings screen. Text that trims to nothing only
 * triggers a short toast, and the dialog remains open. Otherwise the presenter is asked to rename
 * the sub-device under the current home id and the main device's IoT id, and the dialog then
 * closes.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS0530THO;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import java.util.Objects;

import app.device.DeviceActionPresenter;
import app.dialog.MiscUtils;
import kotlin.Unit;
import app.helpers.AppUtils;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import app.text.ToastUtil;

public final class SettingEditConfirm extends Lambda implements Function2 {
    public final String message;
    public final HCS0530THOSettingsFragment fragment;

    public SettingEditConfirm(String message, HCS0530THOSettingsFragment fragment) {
        super(2);
        this.message = message;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        EditDialog dialog = (EditDialog) o;
        // The trimmed length is used only for the check; the raw string is what gets sent, so
        // "Lamp " keeps its trailing space.
        String value = (String) o1;
        // An empty name only shows the hint message
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            // There is no dismiss on this branch, so the user can fix the text and confirm again.
            ToastUtil.showShortToast(this.message);
        } else {
            DeviceActionPresenter presenter = (DeviceActionPresenter) this.fragment.getPresenter();
            String homeId = AppUtils.getHomeId(Business.INSTANCE);
            MainDevice mainDevice = this.fragment.mainDevice;
            // A null main device, or a null sub-device two lines down, throws NullPointerException
            // before the rename call, with the dialog still showing.
            Objects.requireNonNull(mainDevice);
            String iotId = mainDevice.getIotId();
            SubDevice subDevice = this.fragment.subDevice;
            Objects.requireNonNull(subDevice);
            presenter.renameSubDevice(homeId, iotId, value, subDevice);
            // The dismiss comes after renameSubDevice returns, so an exception thrown by that call
            // leaves the dialog open.
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
