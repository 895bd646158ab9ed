package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.activity.SplashConfirmListener;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Confirm action for the version dialog. It dismisses the dialog and only then passes it to the
 * callback.
 */
public final class VersionUpdateConfirm extends j_2 implements l_2 {
    public final VersionUpdateDialog.DialogBuilder $dialogBuilder;
    public final l_2<VersionUpdateDialog, m_2> $callback;

    public VersionUpdateConfirm(VersionUpdateDialog.DialogBuilder dialogBuilder, SplashConfirmListener callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        // Swapping these two lines would run the callback while the dialog is still showing.
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return m_2.a;
    }
}
