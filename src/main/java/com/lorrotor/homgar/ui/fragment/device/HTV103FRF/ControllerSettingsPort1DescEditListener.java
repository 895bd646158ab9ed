/*
 * Two-argument callback for the port 1 description edit dialog. It stores the entered text as port
 * 1's description on the captured SubDevice, shows the stored value in tvDesc1 and dismisses the
 * dialog. Unlike the name editor, it accepts empty input.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import android.widget.TextView;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ControllerSettingsPort1DescEditListener extends Lambda implements Function2 {
    public final SubDevice $this_apply;
    public final ControllerSettingsFragment fragment;

    public ControllerSettingsPort1DescEditListener(SubDevice subDevice, ControllerSettingsFragment controllerSettingsFragment) {
        super(2);
        this.$this_apply = subDevice;
        this.fragment = controllerSettingsFragment;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        EditDialog editDialog = (EditDialog) o;
        String str = (String) o1;
        Intrinsics.checkNotNullParameter(editDialog, "dialog");
        Intrinsics.checkNotNullParameter(str, "value");
        // Both branches write port 1, so an empty value clears the description instead of being
        // rejected.
        if (str.length() == 0) {
            this.$this_apply.setDescByPort("", 1);
        } else {
            this.$this_apply.setDescByPort(str, 1);
        }
        TextView descText = this.fragment.descText1;
        String propertyName = "tvDesc1";
        if (descText != null) {
            // The text is read back from the SubDevice, so the label matches what setDescByPort
            // kept.
            descText.setText(this.$this_apply.getDescByPort(1));
            editDialog.dismiss();
            return Unit.INSTANCE;
        }
        // Reached only when descText1 is null; the description has already been stored and the
        // dialog stays open when this throws.
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
        throw null;
    }
}
