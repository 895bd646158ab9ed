/*
 * Reacts to the repeat option chosen for the timer in TimerSettingsFragment, with the option
 * arriving as an index. Index 0 opens a DatePickerDialog wired to TimerSettingsDateAction, and
 * index 4 opens a RepeatCustomDialog wired to TimerSettingsRepeatAction, so neither branch changes
 * tempTimer here. Every other index is stored as the repeat mode at once, with the repeat days
 * cleared and repeatText refreshed.
 */
package com.lorrotor.homgar.ui.fragment.device;

import android.content.Context;
import android.widget.TextView;

import com.lorrotor.homgar.bean.TimerBean;

import app.dialog.DatePickerDialog;
import app.dialog.RepeatCustomDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TimerRepeatSelector extends Lambda implements Function1 {
    public final TimerSettingsFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        RepeatCustomDialog repeatCustomDialog;
        int intValue = ((Number) obj).intValue();
        if (intValue == 0) {
            TimerSettingsFragment timerSettingsFragment = this.fragment;
            DatePickerDialog datePickerDialog = new DatePickerDialog(timerSettingsFragment.getAppContext(), new TimerSettingsDateAction(timerSettingsFragment));
            TimerBean timerBean = this.fragment.tempTimer;
            if (timerBean == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                timerBean = null;
            }
            // The picker is preloaded only when the timer is already in mode 0. Otherwise it opens
            // at its own default.
            if (timerBean.getRepeatMode() == 0) {
                TimerBean timerBean2 = this.fragment.tempTimer;
                if (timerBean2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                    timerBean2 = null;
                }
                // The year goes to setDate as stored, while the month drops by one, so stored
                // month 1 opens on index 0. The day is passed unchanged.
                int year = timerBean2.getYear();
                TimerBean timerBean3 = this.fragment.tempTimer;
                if (timerBean3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                    timerBean3 = null;
                }
                int month = timerBean3.getMonth() - 1;
                TimerBean timerBean4 = this.fragment.tempTimer;
                if (timerBean4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                    timerBean4 = null;
                }
                datePickerDialog.setDate(year, month, timerBean4.getDay());
            }
            datePickerDialog.show();
        } else if (intValue != 4) {
            // Any index except 0 and 4, negative ones included, is applied without a dialog. Index
            // 2, for example, becomes repeat mode 2 with no day ticked.
            TimerBean timerBean5 = this.fragment.tempTimer;
            if (timerBean5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                timerBean5 = null;
            }
            timerBean5.setRepeatMode(intValue);
            TimerBean timerBean6 = this.fragment.tempTimer;
            if (timerBean6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                timerBean6 = null;
            }
            // A fresh array with seven entries, one per weekday, all false.
            Boolean[] boolArr = new Boolean[7];
            for (int i2 = 0; i2 < 7; i2++) {
                boolArr[i2] = Boolean.FALSE;
            }
            timerBean6.setRepeatDay(boolArr);
            TextView textView = this.fragment.repeatText;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
                textView = null;
            }
            TimerBean timerBean7 = this.fragment.tempTimer;
            if (timerBean7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                timerBean7 = null;
            }
            // The label is rebuilt after mode and days are set, so getRepeatTime reads both.
            textView.setText(timerBean7.getRepeatTime());
        } else {
            TimerBean timerBean8 = this.fragment.tempTimer;
            if (timerBean8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                timerBean8 = null;
            }
            // The dialog's starting days depend on the current mode: mode 1 ticks all seven, mode
            // 4 offers the stored days, and any other mode ticks none.
            int repeatMode = timerBean8.getRepeatMode();
            if (repeatMode == 1) {
                repeatCustomDialog = new RepeatCustomDialog(this.fragment.getAppContext(), new Boolean[]{Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE});
            } else if (repeatMode != 4) {
                repeatCustomDialog = new RepeatCustomDialog(this.fragment.getAppContext(), new Boolean[]{Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE});
            } else {
                TimerSettingsFragment timerSettingsFragment2 = this.fragment;
                Context context = timerSettingsFragment2.getAppContext();
                TimerBean timerBean9 = this.fragment.tempTimer;
                if (timerBean9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
                    timerBean9 = null;
                }
                Boolean[] repeatDay = timerBean9.getRepeatDay();
                // The array from getRepeatDay is handed to the dialog as returned.
                repeatCustomDialog = new RepeatCustomDialog(context, repeatDay);
            }
            // TimerSettingsRepeatAction receives the chosen days on confirm. This branch itself
            // leaves tempTimer unchanged.
            repeatCustomDialog.setOnConfirmListener(new TimerSettingsRepeatAction(this.fragment));
            repeatCustomDialog.show();
        }
        return Unit.INSTANCE;
    }

    /**
     * Holds the fragment whose tempTimer, repeatText and context each branch uses.
     */
    public TimerRepeatSelector(TimerSettingsFragment timerSettingsFragment) {
        super(1);
        this.fragment = timerSettingsFragment;
    }
}
