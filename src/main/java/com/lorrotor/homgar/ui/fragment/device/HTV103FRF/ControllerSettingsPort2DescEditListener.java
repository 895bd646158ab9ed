/*
 * Two-argument callback for the port 2 description edit dialog. Unlike the port 1 editor, it reads
 * the fragment's subDevice2 at each step instead of a captured device. It stores the text as port
 * 2's description, refreshes tvDesc2 from the stored value and dismisses the dialog.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import android.widget.TextView;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ControllerSettingsPort2DescEditListener extends Lambda implements Function2 {
    public final ControllerSettingsFragment fragment;

    public ControllerSettingsPort2DescEditListener(ControllerSettingsFragment controllerSettingsFragment) {
        super(2);
        this.fragment = controllerSettingsFragment;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        EditDialog editDialog = (EditDialog) o;
        String str = (String) o1;
        Intrinsics.checkNotNullParameter(editDialog, "dialog");
        Intrinsics.checkNotNullParameter(str, "value");
        // Both branches write port 2, so empty input clears the description. When subDevice2 is
        // null nothing is stored.
        if (str.length() == 0) {
            SubDevice subDevice = this.fragment.subDevice2;
            if (subDevice != null) {
                subDevice.setDescByPort("", 2);
            }
        } else {
            SubDevice subDevice = this.fragment.subDevice2;
            if (subDevice != null) {
                subDevice.setDescByPort(str, 2);
            }
        }
        TextView descText = this.fragment.descText2;
        String propertyName = "tvDesc2";
        if (descText != null) {
            SubDevice subDevice = this.fragment.subDevice2;
            // With a null subDevice2 the label text becomes null, but the dialog is still
            // dismissed.
            descText.setText(subDevice != null ? subDevice.getDescByPort(2) : null);
            editDialog.dismiss();
            return Unit.INSTANCE;
        }
        // Reached only when descText2 is null; any description change has already been applied and
        // the dialog stays open.
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
        throw null;
    }
}
