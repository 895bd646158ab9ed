package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Commit action with the same order as the other commit actions: set the flag, dismiss, then call
 * back.
 */
public final class HintDialogCommitAlt extends j_2 implements l_2 {
    public final HintDialog.DialogBuilder $dialogBuilder;
    public final l_2<HintDialog, m_2> $callback;

    public HintDialogCommitAlt(HintDialog.DialogBuilder dialogBuilder, l_2<? super HintDialog, m_2> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (l_2<HintDialog, m_2>) callback;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        // Setting the flag after dismiss would let dismissal observe the old value.
        this.$dialogBuilder.dialog.singleButtonMode = true;
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return m_2.a;
    }
}
