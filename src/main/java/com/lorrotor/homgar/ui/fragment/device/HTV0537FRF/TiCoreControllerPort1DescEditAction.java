/*
 * Callback for port 1's description EditDialog. It stores the value on port 1 of the SubDevice
 * given at construction, or "" when MiscUtils.getTrimmedTextLength returns zero. It then shows
 * that port's description in tvDesc1 and dismisses the dialog.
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

public final class TiCoreControllerPort1DescEditAction extends Lambda<Unit> implements Function2<EditDialog, String, Unit> {
    /**
     * Captured at construction, whereas the port 2 to 4 description actions read the fragment's
     * editedSubDevice.
     */
    public final SubDevice device;
    public final TiCoreControllerSettingsFragment fragment;

    public TiCoreControllerPort1DescEditAction(SubDevice subDevice, TiCoreControllerSettingsFragment tiCoreControllerSettingsFragment) {
        super(2);
        this.device = subDevice;
        this.fragment = tiCoreControllerSettingsFragment;
    }

    @Override
    public final Unit invoke(EditDialog dialog, String value) {
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            this.device.setDescByPort("", 1);
        } else {
            this.device.setDescByPort(value, 1);
        }
        // If tvDesc1 is unbound, an UninitializedPropertyAccessException is thrown after the
        // description is stored. The dialog is then never dismissed.
        TextView textView = this.fragment.tvDesc1;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvDesc1");
        }
        textView.setText(this.device.getDescByPort(1));
        dialog.dismiss();
        return Unit.INSTANCE;
    }
}
