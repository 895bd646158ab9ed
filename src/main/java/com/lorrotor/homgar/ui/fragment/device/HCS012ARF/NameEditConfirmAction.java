/*
 * Confirm callback for the HCS012ARF settings fragment's rename edit dialog. invoke passes the
 * dialog and the entered text to onConfirm, which rejects an empty name with a toast. Otherwise it
 * sends hid, the main device's iotId, the new name and the captured SubDevice to the presenter's
 * renameSubDevice, and then closes the dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS012ARF;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import app.dialog.MiscUtils;

import app.device.DeviceActionPresenter;

import app.text.ToastUtil;

public final class NameEditConfirmAction extends Lambda<Unit> implements Function2<EditDialog, String, Unit> {
    /**
     * The sub-device being renamed, passed unchanged to the presenter.
     */
    public final SubDevice device;
    /**
     * Toast text shown when the entered name is empty.
     */
    public final String message;
    public final HCS012ARFSettingsFragment fragment;

    public NameEditConfirmAction(String message, HCS012ARFSettingsFragment fragment, SubDevice device) {
        super(2);
        this.message = message;
        this.fragment = fragment;
        this.device = device;
    }

    @Override
    public Unit invoke(EditDialog editDialog, String str) {
        onConfirm(editDialog, str);
        return Unit.INSTANCE;
    }

    public final void onConfirm(EditDialog dialog, String value) {
        // An empty name only shows the message and leaves the dialog open
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            ToastUtil.showShortToast(this.message);
            return;
        }
        DeviceActionPresenter deviceActionPresenter = (DeviceActionPresenter) this.fragment.getPresenter();
        Home mHome = Business.INSTANCE.getMHome();
        String str = "";
        String hid = mHome == null ? null : mHome.getHid();
        // A missing home or hid becomes an empty string, so the presenter never receives null
        // here.
        hid = hid == null ? "" : hid;
        MainDevice mainDevice = this.fragment.mainDevice;
        if (mainDevice != null) {
            // getIotId may give null, which is replaced just below; when there is no main device,
            // str stays empty.
            str = mainDevice.getIotId();
            if (str == null) {
                str = "";
            }
        }
        deviceActionPresenter.renameSubDevice(hid, str, value, this.device);
        // The dialog is dismissed only after the rename request, so an exception from the
        // presenter call leaves it open.
        dialog.dismiss();
    }
}
