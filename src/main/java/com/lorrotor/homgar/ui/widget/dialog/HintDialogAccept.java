package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import app.text.UpgradeConfirmAction;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Accept action that, unlike the commit actions, never dismisses the dialog. Closing it is left to
 * the callback.
 */
public final class HintDialogAccept extends j_2 implements l_2 {
    public final HintDialog.DialogBuilder $dialogBuilder;
    public final l_2<HintDialog, m_2> $callback;

    public HintDialogAccept(HintDialog.DialogBuilder dialogBuilder, UpgradeConfirmAction callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    // Marks the dialog without dismissing it; the callback decides what happens next.
    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        HintDialog dialog = this.$dialogBuilder.dialog;
        // The flag is set before the callback runs, so the callback already sees it as true.
        dialog.singleButtonMode = true;
        this.$callback.invoke(dialog);
        return m_2.a;
    }
}
