/*
 * Slider callback for a transparency dialog that mirrors each progress change into the dialog's
 * value label and forwards the same integer to the callback.
 */
package com.lorrotor.homgar.ui.widget.dialog;

import com.qmuiteam.qmui.widget.QMUISlider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Slider listener for the transparency dialog. Only onProgressChange reacts; the others take no action.
 */
public final class TransparentSetSliderListener implements QMUISlider.Callback {
    /**
     * Supplies the dialog whose value label is updated.
     */
    public final TransparentSetDialog.DialogBuilder $dialogBuilder;
    /**
     * Receives every progress value that is reported through onProgressChange.
     */
    public final Function1<Integer, Unit> $callback;

    public TransparentSetSliderListener(TransparentSetDialog.DialogBuilder dialogBuilder, Function1<? super Integer, ?> callback) {
        this.$dialogBuilder = dialogBuilder;
        this.$callback = (Function1<Integer, Unit>) callback;
    }

    @Override
    public final void onTouchDown(QMUISlider slider, int progress, int tickCount, boolean hitThumb) {
        // Throws if the slider is null; this hook and the next three do nothing else and ignore
        // the progress values.
        Intrinsics.checkNotNullParameter(slider, "slider");
    }

    @Override
    public final void onTouchUp(QMUISlider slider, int progress, int tickCount) {
        Intrinsics.checkNotNullParameter(slider, "slider");
    }

    @Override
    public final void onStartMoving(QMUISlider slider, int progress, int tickCount) {
        Intrinsics.checkNotNullParameter(slider, "slider");
    }

    @Override
    public final void onStopMoving(QMUISlider slider, int progress, int tickCount) {
        Intrinsics.checkNotNullParameter(slider, "slider");
    }

    // Shows the new slider value and reports it.
    @Override
    public final void onProgressChange(QMUISlider slider, int progress, int tickCount, boolean fromUser) {
        Intrinsics.checkNotNullParameter(slider, "slider");
        // fromUser is not checked, so changes the slider reports from code update the label and
        // reach the callback just as drags do; progress 42 shows "42" and invokes the callback
        // with 42.
        this.$dialogBuilder.getDialog().getValueText().setText(String.valueOf(progress));
        this.$callback.invoke(progress);
    }

    /**
     * This hook has no null check, unlike the other hooks, so a null slider passes without error.
     */
    @Override
    public final void onLongTouch(QMUISlider slider, int progress, int tickCount) {
    }
}
