/*
 * Two-argument callback for the name EditDialog. A value for which MiscUtils.getTrimmedTextLength
 * returns zero makes it show a short toast with the message given at construction. Any other value
 * is stored on the fragment's editedSubDevice, then tvName is refreshed from that device and the
 * dialog is dismissed.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF;

import android.widget.TextView;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.dialog.MiscUtils;
import app.text.ToastUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TiCoreControllerNameEditAction extends Lambda<Unit> implements Function2<EditDialog, String, Unit> {
    /**
     * Message shown as a short toast when the entered value is rejected.
     */
    public final String name;
    public final TiCoreControllerSettingsFragment fragment;

    public TiCoreControllerNameEditAction(String str, TiCoreControllerSettingsFragment tiCoreControllerSettingsFragment) {
        super(2);
        this.name = str;
        this.fragment = tiCoreControllerSettingsFragment;
    }

    @Override
    public final Unit invoke(EditDialog dialog, String value) {
        // an empty input is rejected and the dialog stays open
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            ToastUtil.showShortToast(this.name);
        } else {
            // editedSubDevice may be null. In that case the name is not stored and tvName is set
            // to an empty string.
            SubDevice subDevice = this.fragment.editedSubDevice;
            if (subDevice != null) {
                subDevice.setName(value);
            }
            TextView textView = this.fragment.tvName;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvName");
            }
            // tvName is filled from the device rather than from value, so it shows what the device
            // holds after setName. When there is no device or no name, it shows "".
            SubDevice subDevice2 = this.fragment.editedSubDevice;
            String deviceName;
            if (subDevice2 == null || (deviceName = subDevice2.getName()) == null) {
                deviceName = "";
            }
            textView.setText(deviceName);
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
