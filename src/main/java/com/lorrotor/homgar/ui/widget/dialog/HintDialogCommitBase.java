package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Commit action that sets singleButtonMode, dismisses the dialog, and then reports the dialog.
 */
public final class HintDialogCommitBase extends j_2 implements l_2 {
    public final HintDialog.DialogBuilder $dialogBuilder;
    public final l_2<HintDialog, m_2> $callback;

    public HintDialogCommitBase(HintDialog.DialogBuilder dialogBuilder, l_2<? super HintDialog, m_2> callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (l_2<HintDialog, m_2>) callback;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        // The flag is set first, so it holds during dismissal and when the callback reads it.
        this.$dialogBuilder.dialog.singleButtonMode = true;
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return m_2.a;
    }
}
