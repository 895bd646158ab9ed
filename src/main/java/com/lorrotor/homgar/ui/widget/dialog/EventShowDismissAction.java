package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Click action for the event dialog that only dismisses it. Nothing is reported back to the
 * caller.
 */
public final class EventShowDismissAction extends j_2 implements l_2 {
    public final EventShowDialog.DialogBuilder $dialogBuilder;

    public EventShowDismissAction(EventShowDialog.DialogBuilder dialogBuilder) {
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
