/*
 * Callback for port 3's description EditDialog, acting on the fragment's editedSubDevice. When
 * MiscUtils.getTrimmedTextLength returns zero, "" is stored for port 3; otherwise the value is
 * stored unchanged. tvDesc3 is then refreshed from the device, and the dialog is dismissed.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV0537FRF;

import android.widget.TextView;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.dialog.MiscUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TiCoreControllerPort3DescEditAction extends Lambda<Unit> implements Function2<EditDialog, String, Unit> {
    public final TiCoreControllerSettingsFragment fragment;

    public TiCoreControllerPort3DescEditAction(TiCoreControllerSettingsFragment tiCoreControllerSettingsFragment) {
        super(2);
        this.fragment = tiCoreControllerSettingsFragment;
    }

    @Override
    public final Unit invoke(EditDialog dialog, String value) {
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            // A null editedSubDevice skips the store here and leaves tvDesc3 showing null below.
            SubDevice subDevice = this.fragment.editedSubDevice;
            if (subDevice != null) {
                subDevice.setDescByPort("", 3);
            }
        } else {
            SubDevice subDevice2 = this.fragment.editedSubDevice;
            if (subDevice2 != null) {
                subDevice2.setDescByPort(value, 3);
            }
        }
        // If tvDesc3 is not bound, UninitializedPropertyAccessException is thrown after the store,
        // and the dialog stays open.
        TextView textView = this.fragment.tvDesc3;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvDesc3");
        }
        SubDevice subDevice3 = this.fragment.editedSubDevice;
        textView.setText(subDevice3 != null ? subDevice3.getDescByPort(3) : null);
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
