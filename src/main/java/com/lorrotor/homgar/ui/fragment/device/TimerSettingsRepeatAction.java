/*
 * Weekday-picker callback that turns a Boolean array of picked days into tempTimer settings and
 * then shows tempTimer's repeat text in repeatText. A partial selection keeps the array with
 * repeat mode 4. A full selection switches to mode 1 with an all-false day array.
 */
package com.lorrotor.homgar.ui.fragment.device;

import android.widget.TextView;

import com.lorrotor.homgar.bean.TimerBean;

import java.util.Iterator;

import app.activity.ReactViewUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Applies the picked weekdays; when every day is picked the timer repeats daily instead.
 */
public final class TimerSettingsRepeatAction extends Lambda implements Function1 {
    public final TimerSettingsFragment this$0;

    public TimerSettingsRepeatAction(TimerSettingsFragment timerSettingsFragment) {
        super(1);
        this.this$0 = timerSettingsFragment;
    }

    @Override
    public final Object invoke(Object daysArg) {
        Boolean[] days = (Boolean[]) daysArg;
        Intrinsics.checkNotNullParameter(days, "days");
        // Every element is visited with no early exit, and isAll stays true only if no element is
        // false, so an empty array also counts as every day.
        Iterator it = ReactViewUtils.asList(days);
        boolean isAll = true;
        while (it.hasNext()) {
            if (!((Boolean) it.next()).booleanValue()) {
                isAll = false;
            }
        }
        if (!isAll) {
            TimerBean tempTimer = this.this$0.tempTimer;
            if (tempTimer != null) {
                // Mode 4 keeps the exact selection: for example, two true entries and five false
                // are stored as given.
                tempTimer.setRepeatMode(4);
                TimerBean tempTimer2 = this.this$0.tempTimer;
                if (tempTimer2 != null) {
                    tempTimer2.setRepeatDay(days);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                throw null;
            }
        } else {
            // When every day is picked, the day array is replaced by seven false entries, so daily
            // repetition is carried by mode 1 alone.
            TimerBean tempTimer3 = this.this$0.tempTimer;
            if (tempTimer3 != null) {
                tempTimer3.setRepeatMode(1);
                TimerBean tempTimer4 = this.this$0.tempTimer;
                if (tempTimer4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                    throw null;
                }
                Boolean[] boolArr = new Boolean[7];
                for (int i = 0; i < 7; i++) {
                    boolArr[i] = Boolean.valueOf(false);
                }
                tempTimer4.setRepeatDay(boolArr);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                throw null;
            }
        }
        // The label comes from getRepeatTime after the mode and days are set, and unlike the date
        // callback, no "once" prefix is added.
        TextView tvRepeat = this.this$0.repeatText;
        if (tvRepeat != null) {
            TimerBean tempTimer5 = this.this$0.tempTimer;
            if (tempTimer5 != null) {
                tvRepeat.setText(tempTimer5.getRepeatTime());
                return Unit.INSTANCE;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                throw null;
            }
        }
        // This is reached only when repeatText is null, after tempTimer has already been updated.
        Intrinsics.throwUninitializedPropertyAccessException("repeatText");
        throw null;
    }
}
