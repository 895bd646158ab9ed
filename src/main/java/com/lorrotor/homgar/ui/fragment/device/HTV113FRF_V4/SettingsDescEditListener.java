/*
 * Saves text typed into an EditDialog as the description of port 1 of a sub-device. It then shows
 * the stored description in the settings fragment's tvDesc and closes the dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import android.widget.TextView;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SettingsDescEditListener extends Lambda<Unit> implements Function2<EditDialog, String, Unit> {
    /**
     * The sub-device whose description is edited, fixed at construction.
     */
    public final SubDevice device;
    public final HTV113FRF_V4SettingsFragment fragment;
    public SettingsDescEditListener(SubDevice subDevice, HTV113FRF_V4SettingsFragment fragment) {
        super(2);
        this.device = subDevice;
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(EditDialog dialog, String value) {
        EditDialog dialog2 = dialog;
        Intrinsics.checkNotNullParameter(dialog2, "dialog");
        Intrinsics.checkNotNullParameter(value, "value");
        // An empty entry is stored as an empty string, which clears the description.
        if (value.length() == 0) {
            device.setDescByPort("", 1);
        } else {
            device.setDescByPort(value, 1);
        }
        TextView textView = fragment.tvDesc;
        if (textView != null) {
            // The label reads back through getDescByPort(1), so it shows what the device kept
            // rather than the raw input. If tvDesc is unset the call throws and the dialog stays
            // open.
            textView.setText(device.getDescByPort(1));
            dialog2.dismiss();
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tvDesc");
        throw null;
    }
}
