/*
 * Applies a date picked in a DatePickerDialog to the alarm being edited in AlarmSettingsFragment.
 * AlarmRepeatModeListener creates it for repeat option 0 and hands it to the dialog, which calls
 * invoke with three numbers. The result is written into the fragment's shared tempAlarm and shown
 * again in tvRepeat.
 */
package com.lorrotor.homgar.ui.fragment.device;

import android.widget.TextView;

import com.lorrotor.homgar.bean.AlarmBean;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AlarmDatePickedListener extends Lambda implements Function3 {
    public final AlarmSettingsFragment fragment;

    @Override // kotlin.jvm.functions.Function3
    public final Unit invoke(Object obj, Object obj2, Object obj3) {
        // Arguments arrive boxed as Number in picker order: year index, month index, day.
        int intValue = ((Number) obj).intValue();
        int intValue2 = ((Number) obj2).intValue();
        int intValue3 = ((Number) obj3).intValue();
        // tempAlarm is read again before each use. If it was never set, the Kotlin check throws
        // UninitializedPropertyAccessException and nothing after it runs.
        AlarmBean alarmBean = this.fragment.tempAlarm;
        if (alarmBean == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        // the picker's year counts from 2020 and its month from 0
        alarmBean.setYear(intValue + 2020);
        AlarmBean alarmBean2 = this.fragment.tempAlarm;
        if (alarmBean2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        // Month index 0 is stored as 1 and index 11 as 12. The day on the next step is kept as
        // given.
        alarmBean2.setMonth(intValue2 + 1);
        AlarmBean alarmBean3 = this.fragment.tempAlarm;
        if (alarmBean3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        alarmBean3.setDay(intValue3);
        AlarmBean alarmBean4 = this.fragment.tempAlarm;
        if (alarmBean4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        // Picking a date sets repeat mode 0 before the label is rebuilt, so getRepeatTime reads
        // the new mode together with the new date.
        alarmBean4.setRepeatMode(0);
        TextView textView = this.fragment.tvRepeat;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
            throw null;
        }
        AlarmBean alarmBean5 = this.fragment.tempAlarm;
        if (alarmBean5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        textView.setText(alarmBean5.getRepeatTime());
        return Unit.INSTANCE;
    }

    public AlarmDatePickedListener(AlarmSettingsFragment alarmSettingsFragment) {
        super(3);
        this.fragment = alarmSettingsFragment;
    }
}
