/*
 * Stores the weekdays confirmed in a RepeatCustomDialog on the alarm being edited.
 * AlarmRepeatModeListener attaches it for repeat option 1. On confirm it switches tempAlarm to
 * repeat mode 1, keeps the given Boolean array as its repeat days and refreshes the tvRepeat label
 * from getRepeatTime.
 */
package com.lorrotor.homgar.ui.fragment.device;

import android.widget.TextView;

import com.lorrotor.homgar.bean.AlarmBean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AlarmRepeatDaysListener extends Lambda implements Function1 {
    public final AlarmSettingsFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Boolean[] boolArr = (Boolean[]) obj;
        // The days array must not be null. It goes to setRepeatDay as received, with no check of
        // its length.
        Intrinsics.checkNotNullParameter(boolArr, "days");
        AlarmBean alarmBean = this.fragment.tempAlarm;
        if (alarmBean == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        // The mode is set first so the label built below reflects both the mode and the new days.
        alarmBean.setRepeatMode(1);
        AlarmBean alarmBean2 = this.fragment.tempAlarm;
        if (alarmBean2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        alarmBean2.setRepeatDay(boolArr);
        TextView textView = this.fragment.tvRepeat;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
            throw null;
        }
        AlarmBean alarmBean3 = this.fragment.tempAlarm;
        if (alarmBean3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
            throw null;
        }
        textView.setText(alarmBean3.getRepeatTime());
        return Unit.INSTANCE;
    }

    public AlarmRepeatDaysListener(AlarmSettingsFragment alarmSettingsFragment) {
        super(1);
        this.fragment = alarmSettingsFragment;
    }
}
