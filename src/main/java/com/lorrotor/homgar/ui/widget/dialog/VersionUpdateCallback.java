package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.activity.SplashCallbackListener;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Unlike the version confirm and dismiss actions, this one never dismisses. The callback receives
 * the dialog while it is still showing.
 */
public final class VersionUpdateCallback extends j_2 implements l_2 {
    public final l_2<VersionUpdateDialog, m_2> $callback;
    public final VersionUpdateDialog.DialogBuilder $dialogBuilder;

    public VersionUpdateCallback(VersionUpdateDialog.DialogBuilder dialogBuilder, SplashCallbackListener callback) {
        super(1);
        this.$callback = callback;
        this.$dialogBuilder = dialogBuilder;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        this.$callback.invoke(this.$dialogBuilder.dialog);
        return m_2.a;
    }
}
