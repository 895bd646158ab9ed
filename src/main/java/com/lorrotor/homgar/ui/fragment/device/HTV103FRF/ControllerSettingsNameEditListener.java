package com.lorrotor.homgar.ui.fragment.device.HTV103FRF;

import android.widget.TextView;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import fi.m_2;
import pi.p_2;
import qi.i_2;
import qi.j_2;
import app.text.ToastUtil;

/**
 * Renames the sub-device from the edit dialog and updates the name text.
 */
public final class ControllerSettingsNameEditListener extends j_2 implements p_2 {
    public final String $newName;
    public final ControllerSettingsFragment fragment;

    public ControllerSettingsNameEditListener(String str, ControllerSettingsFragment controllerSettingsFragment) {
        super(2);
        this.$newName = str;
        this.fragment = controllerSettingsFragment;
    }

    @Override
    public final Object c(Object o, Object o1) {
        EditDialog editDialog = (EditDialog) o;
        String str = (String) o1;
        i_2.f(editDialog, "dialog");
        i_2.f(str, "value");
        // An empty name shows an error toast with the text given at construction, and keeps the
        // dialog open with nothing stored.
        if (str.length() == 0) {
            ToastUtil.showErrorToast(this.$newName);
            return m_2.a;
        }
        SubDevice subDevice = this.fragment.subDevice2;
        if (subDevice != null) {
            subDevice.setName(str);
        }
        TextView nameText = this.fragment.nameText;
        String propertyName = "tvName";
        if (nameText == null) {
            i_2.l(propertyName);
            throw null;
        }
        // The name is read back from subDevice2 rather than taken from the input, and "" is shown
        // when it is absent.
        SubDevice updatedDevice = this.fragment.subDevice2;
        String name;
        if (updatedDevice == null || (name = updatedDevice.getName()) == null) {
            name = "";
        }
        nameText.setText(name);
        // The dialog closes only after a non-empty name has been applied and shown.
        editDialog.dismiss();
        return m_2.a;
    }
}
