/*
 * Confirm callback for a name-editing dialog on the HCC018FRF settings screen, called with the
 * EditDialog and the entered text. When MiscUtils.getTrimmedTextLength reports 0, a toast shows
 * the oldName text and the dialog stays open. Otherwise the fragment's editingSubDevice is
 * renamed, the fragment's nameText label is refreshed from that device, and the dialog closes.
 */
package com.lorrotor.homgar.ui.fragment.device.HCC018FRF;

import android.widget.TextView;

import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.dialog.MiscUtils;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.text.ToastUtil;

public final class EditNameDialogHandler extends Lambda implements Function2 {
    public final String oldName;
    public final HCC018FRFSettingsFragment fragment;

    @Override
    public final Object invoke(Object dialogArg, Object valueArg) {
        EditDialog dialog = (EditDialog) dialogArg;
        String value = (String) valueArg;
        if ((MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0 ? 1 : 0) != 0) {
            ToastUtil.showShortToast(this.oldName);
        } else {
            SubDevice subDevice = this.fragment.editingSubDevice;
            if (subDevice != null) {
                subDevice.setName(value);
            }
            TextView textView = this.fragment.nameText;
            // nameText must already be set by the fragment, or a Kotlin uninitialized-property
            // exception naming tvName is thrown before the dialog is dismissed.
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvName");
                throw null;
            }
            // The label is read back from editingSubDevice rather than from value, so with
            // editingSubDevice null, entering "Pump" sets the label to the empty string.
            SubDevice currentSubDevice = this.fragment.editingSubDevice;
            String name = currentSubDevice != null ? currentSubDevice.getName() : null;
            if (name == null) {
                name = "";
            }
            textView.setText(name);
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }

    public EditNameDialogHandler(String oldName, HCC018FRFSettingsFragment fragment) {
        super(2);
        this.oldName = oldName;
        this.fragment = fragment;
    }
}
