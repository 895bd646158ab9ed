package com.lorrotor.homgar.ui.widget.dialog;

import com.qmuiteam.qmui.widget.QMUISlider;

import fi.m_2;
import pi.l_2;
import qi.i_2;

/**
 * Slider listener for the transparency dialog. Only d reacts; a, b, c and e take no action.
 */
public final class TransparentSetSliderListener implements QMUISlider.a_2 {
    public final TransparentSetDialog.DialogBuilder $dialogBuilder;
    public final l_2<Integer, m_2> $callback;

    public TransparentSetSliderListener(TransparentSetDialog.DialogBuilder dialogBuilder, l_2<? super Integer, m_2> callback) {
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (l_2<Integer, m_2>) callback;
    }

    @Override
    public final void a(QMUISlider slider) {
        i_2.f(slider, "slider");
    }

    @Override
    public final void b(QMUISlider slider) {
        i_2.f(slider, "slider");
    }

    @Override
    public final void c(QMUISlider slider) {
        i_2.f(slider, "slider");
    }

    @Override
    public final void e(QMUISlider slider) {
        i_2.f(slider, "slider");
    }

    // Shows the new slider value and reports it.
    @Override
    public final void d(QMUISlider slider, int progress) {
        i_2.f(slider, "slider");
        // The label shows the raw progress with no scaling. The label is updated before the
        // callback receives the same integer.
        this.$dialogBuilder.dialog.valueText.setText(String.valueOf(progress));
        this.$callback.invoke(progress);
    }
}
