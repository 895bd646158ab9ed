package com.lorrotor.homgar.ui.widget.dialog;

import android.view.View;

import fi.m_2;
import pi.l_2;
import qi.i_2;
import qi.j_2;

/**
 * Confirm action that reports the dialog's current duration and then dismisses the dialog.
 */
public final class RainDelaySelectConfirm extends j_2 implements l_2 {
    public final l_2<RainDelaySelectDialog.DelayDuration, m_2> $callback;
    public final RainDelaySelectDialog.DialogBuilder $dialogBuilder;

    public RainDelaySelectConfirm(l_2<? super RainDelaySelectDialog.DelayDuration, m_2> callback, RainDelaySelectDialog.DialogBuilder dialogBuilder) {
        super(1);
        this.$callback = (l_2<RainDelaySelectDialog.DelayDuration, m_2>) callback;
        this.$dialogBuilder = dialogBuilder;
    }

    @Override
    public final Object invoke(Object it) {
        i_2.f((View) it, "it");
        // duration is read at click time, so it must already hold the selection. The callback runs
        // before dismiss.
        this.$callback.invoke(this.$dialogBuilder.dialog.duration);
        this.$dialogBuilder.dialog.dismiss();
        return m_2.a;
    }
}
