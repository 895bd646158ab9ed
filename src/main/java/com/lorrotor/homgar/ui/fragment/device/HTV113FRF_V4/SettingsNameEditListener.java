/*
 * Renames the sub-device being edited in the settings fragment from an EditDialog entry. An empty
 * entry is rejected with a toast and leaves the dialog open. Otherwise the name is set on
 * editedSubDevice, and tvName shows it before the dialog closes.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import android.widget.TextView;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.text.ToastUtil;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SettingsNameEditListener extends Lambda<Unit> implements Function2<EditDialog, String, Unit> {
    public final HTV113FRF_V4SettingsFragment fragment;
    /**
     * Text passed at construction, used only as the toast message for an empty entry.
     */
    public final String originalName;
    public SettingsNameEditListener(String str, HTV113FRF_V4SettingsFragment fragment) {
        super(2);
        this.originalName = str;
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(EditDialog dialog, String value) {
        EditDialog dialog2 = dialog;
        Intrinsics.checkNotNullParameter(dialog2, "dialog");
        Intrinsics.checkNotNullParameter(value, "value");
        if (value.length() == 0) {
            // There is no dismiss in this branch, so the user can type again.
            ToastUtil.showShortToast(originalName);
        } else {
            SubDevice subDevice = fragment.editedSubDevice;
            // If editedSubDevice is null, the name is stored nowhere and the label below falls
            // back to an empty string.
            if (subDevice != null) {
                subDevice.setName(value);
            }
            TextView textView = fragment.tvName;
            if (textView != null) {
                SubDevice subDevice2 = fragment.editedSubDevice;
                String name;
                if (subDevice2 == null || (name = subDevice2.getName()) == null) {
                    name = "";
                }
                textView.setText(name);
                // Dismissal happens only after the label is set; an unset tvName throws first and
                // keeps the dialog open.
                dialog2.dismiss();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tvName");
                throw null;
            }
        }
        return Unit.INSTANCE;
    }
}
