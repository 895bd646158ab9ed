/*
 * Applies a snooze choice to the alarm being edited in AlarmSettingsFragment. The chosen index is
 * stored on tempAlarm as the snooze mode, and the tvSnooze label is reset from getSnoozeStr so the
 * screen shows what was stored.
 */
package com.lorrotor.homgar.ui.fragment.device;

import android.widget.TextView;

import com.lorrotor.homgar.bean.AlarmBean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AlarmSnoozeSelectListener extends Lambda implements Function1 {
    public final AlarmSettingsFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The index is stored as given, with no range check here.
        int intValue = ((Number) obj).intValue();
        AlarmBean alarmBean = this.fragment.tempAlarm;
        if (alarmBean == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        // It is stored before the label is read, so getSnoozeStr reflects the new choice. An unset
        // tempAlarm or tvSnooze throws UninitializedPropertyAccessException first.
        alarmBean.setSnoozeMode(intValue);
        TextView textView = this.fragment.tvSnooze;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvSnooze");
            throw null;
        }
        AlarmBean alarmBean2 = this.fragment.tempAlarm;
        if (alarmBean2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        textView.setText(alarmBean2.getSnoozeStr());
        return Unit.INSTANCE;
    }

    public AlarmSnoozeSelectListener(AlarmSettingsFragment alarmSettingsFragment) {
        super(1);
        this.fragment = alarmSettingsFragment;
    }
}
