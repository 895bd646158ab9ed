package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Click action for the unit row whose fixed value is 7.
 */
public final class UnitSelectItem7Click extends j_2 implements l_2 {
    public final UnitSelectDialog.DialogBuilder $dialogBuilder;
    public final l_2<Integer, m_2> $callback;

    public UnitSelectItem7Click(UnitSelectDialog.DialogBuilder dialogBuilder, l_2<? super Integer, m_2> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (l_2<Integer, m_2>) callback;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        // The dialog is dismissed before the callback runs, so the callback acts after the dialog
        // has started closing.
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(7);
        return m_2.a;
    }
}
