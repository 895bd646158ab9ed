package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Click action that only dismisses the hint dialog. No callback is involved.
 */
public final class HintDialogDismiss extends j_2 implements l_2 {
    public final HintDialog.DialogBuilder $dialogBuilder;

    public HintDialogDismiss(HintDialog.DialogBuilder dialogBuilder) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        this.$dialogBuilder.dialog.dismiss();
        return m_2.a;
    }
}
