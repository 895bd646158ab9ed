package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Confirm action that closes the hint dialog and then hands that same dialog to the callback.
 */
public final class HintDialogConfirm extends j_2 implements l_2 {
    public final HintDialog.DialogBuilder $dialogBuilder;
    public final l_2<HintDialog, m_2> $callback;

    public HintDialogConfirm(HintDialog.DialogBuilder dialogBuilder, l_2<? super HintDialog, m_2> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (l_2<HintDialog, m_2>) callback;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        this.$dialogBuilder.dialog.dismiss();
        // The callback always receives the dialog after dismiss has been called on it.
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return m_2.a;
    }
}
