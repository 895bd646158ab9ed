/*
 * Confirm handler for a rename EditDialog on the settings screen. Text that is blank after
 * trimming only shows a short toast and keeps the dialog open. Other text asks the presenter to
 * rename the sub-device captured at construction, under the current home's hid and the main
 * device's IoT id, then dismisses the dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HCS666FRF_X;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.device.DeviceActionPresenter;
import app.dialog.MiscUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import app.text.ToastUtil;

public final class SettingEditConfirm extends Lambda implements Function2 {
    public final String message;
    public final HCS666FRF_XSettingsFragment fragment;
    /**
     * The sub-device to rename is fixed when the handler is built; it is not re-read from the
     * fragment at confirm time.
     */
    public final SubDevice subDevice;

    public SettingEditConfirm(String message, HCS666FRF_XSettingsFragment fragment, SubDevice subDevice) {
        super(2);
        this.message = message;
        this.fragment = fragment;
        this.subDevice = subDevice;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        EditDialog dialog = (EditDialog) o;
        // Only the trimmed length is checked; the raw text is sent, so " Valve" keeps its leading
        // space.
        String value = (String) o1;
        // An empty name only shows the hint message
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            // There is no dismiss on this branch, so the user can edit and retry.
            ToastUtil.showShortToast(this.message);
        } else {
            DeviceActionPresenter presenter = (DeviceActionPresenter) this.fragment.getPresenter();
            Home mHome = Business.INSTANCE.getMHome();
            // A missing home or a null hid both become an empty string, so the rename still goes
            // out.
            String hid = mHome != null ? mHome.getHid() : null;
            if (hid == null) {
                hid = "";
            }
            MainDevice mainDevice = this.fragment.mainDevice;
            // A null main device, or a null IoT id, is likewise replaced by an empty string
            // instead of throwing.
            String iotId = mainDevice != null ? mainDevice.getIotId() : null;
            if (iotId == null) {
                iotId = "";
            }
            presenter.renameSubDevice(hid, iotId, value, this.subDevice);
            // The dismiss runs only after renameSubDevice returns, so the dialog stays open if
            // that call throws.
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
