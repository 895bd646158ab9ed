package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.TariffItemSettingsTariffAction;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Confirm action that parses the entered tariff text and reports it as a Float.
 */
public final class TariffInputConfirm extends j_2 implements l_2 {
    public final TariffInputDialog.DialogBuilder $dialogBuilder;
    public final l_2<Float, m_2> $callback;

    public TariffInputConfirm(TariffInputDialog.DialogBuilder dialogBuilder, TariffItemSettingsTariffAction callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        try {
            this.$callback.invoke(Float.valueOf(Float.parseFloat(this.$dialogBuilder.dialog.inputEdit.getText().toString())));
            this.$dialogBuilder.dialog.dismiss();
        } catch (NumberFormatException e) {
            this.$callback.invoke(Float.valueOf(0.0f));
            this.$dialogBuilder.dialog.dismiss();
        }
        return m_2.a;
    }
}
