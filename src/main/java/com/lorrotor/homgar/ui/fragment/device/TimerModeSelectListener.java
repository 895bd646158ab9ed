/*
 * Applies a mode chosen for the timer being edited in TimerSettingsFragment. The index becomes
 * tempTimer's mode, and the modeText label is reset from getModeName.
 */
package com.lorrotor.homgar.ui.fragment.device;

import android.widget.TextView;

import com.lorrotor.homgar.bean.TimerBean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TimerModeSelectListener extends Lambda implements Function1 {
    public final TimerSettingsFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The index is unboxed from Number and stored as given; no range check happens here.
        int intValue = ((Number) obj).intValue();
        TimerBean timerBean = this.fragment.tempTimer;
        // An unset tempTimer makes the Kotlin check throw UninitializedPropertyAccessException, so
        // the null assignment that follows never takes effect.
        if (timerBean == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
            timerBean = null;
        }
        timerBean.setMode(intValue);
        TextView textView = this.fragment.modeText;
        // Holds the timer for the label. It is filled only when tempTimer is set, because the
        // other path has already thrown.
        TimerBean timerBean2 = null;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvMode");
            textView = null;
        }
        TimerBean timerBean3 = this.fragment.tempTimer;
        if (timerBean3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
        } else {
            timerBean2 = timerBean3;
        }
        textView.setText(timerBean2.getModeName());
        return Unit.INSTANCE;
    }

    public TimerModeSelectListener(TimerSettingsFragment timerSettingsFragment) {
        super(1);
        this.fragment = timerSettingsFragment;
    }
}
