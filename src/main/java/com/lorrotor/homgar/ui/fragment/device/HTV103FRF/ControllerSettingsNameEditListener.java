/*
 * Two-argument callback for the name edit dialog that receives the dialog and the entered text. An
 * empty text shows a toast and leaves the dialog open. Otherwise the name is stored on the
 * fragment's subDevice2, tvName is refreshed from the stored name, and the dialog is dismissed.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import android.widget.TextView;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import app.text.ToastUtil;

public final class ControllerSettingsNameEditListener extends Lambda implements Function2 {
    /**
     * Used only as the toast text when the entered value is empty; it is never written to the
     * device.
     */
    public final String $newName;
    public final ControllerSettingsFragment fragment;

    public ControllerSettingsNameEditListener(String str, ControllerSettingsFragment controllerSettingsFragment) {
        super(2);
        this.$newName = str;
        this.fragment = controllerSettingsFragment;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        EditDialog editDialog = (EditDialog) o;
        String str = (String) o1;
        Intrinsics.checkNotNullParameter(editDialog, "dialog");
        Intrinsics.checkNotNullParameter(str, "value");
        // Returning here skips dismiss, so the user stays in the dialog and can retype.
        if (str.length() == 0) {
            ToastUtil.showShortToast(this.$newName);
            return Unit.INSTANCE;
        }
        // If subDevice2 is null the name is not stored anywhere, and tvName is then set to an
        // empty string below.
        SubDevice subDevice = this.fragment.subDevice2;
        if (subDevice != null) {
            subDevice.setName(str);
        }
        TextView nameText = this.fragment.nameText;
        String propertyName = "tvName";
        if (nameText == null) {
            Intrinsics.throwUninitializedPropertyAccessException(propertyName);
            throw null;
        }
        SubDevice updatedDevice = this.fragment.subDevice2;
        String name;
        // The label is read back from the device rather than from str, so it shows what was
        // actually stored. For example, entering "Pump" with subDevice2 present gives tvName
        // "Pump".
        if (updatedDevice == null || (name = updatedDevice.getName()) == null) {
            name = "";
        }
        nameText.setText(name);
        editDialog.dismiss();
        return Unit.INSTANCE;
    }
}
