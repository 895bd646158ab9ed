package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.activity.SplashDismissListener;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Dismiss action for the version dialog. It closes the dialog first and then passes it to the
 * callback.
 */
public final class VersionUpdateDismiss extends j_2 implements l_2 {
    public final VersionUpdateDialog.DialogBuilder $dialogBuilder;
    public final l_2<VersionUpdateDialog, m_2> $callback;

    public VersionUpdateDismiss(VersionUpdateDialog.DialogBuilder dialogBuilder, SplashDismissListener callback) {
        super(1);
        this.$dialogBuilder = dialogBuilder;
        this.$callback = callback;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        this.$dialogBuilder.dialog.dismiss();
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return m_2.a;
    }
}
