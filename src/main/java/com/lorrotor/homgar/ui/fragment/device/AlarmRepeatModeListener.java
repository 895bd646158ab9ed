/*
 * Reacts to the repeat option chosen for an alarm in AlarmSettingsFragment, with the option
 * arriving as an index. Index 0 opens a DatePickerDialog wired to AlarmDatePickedListener, and
 * index 1 opens a RepeatCustomDialog wired to AlarmRepeatDaysListener; in both cases tempAlarm
 * changes only when that dialog reports back. Indices 2, 3 and 4 write a fixed weekday pattern
 * with repeat mode 1. Any other index becomes the repeat mode itself with no days set. Every
 * direct change ends by refreshing tvRepeat from getRepeatTime.
 */
package com.lorrotor.homgar.ui.fragment.device;

import android.widget.TextView;

import com.lorrotor.homgar.bean.AlarmBean;

import app.dialog.DatePickerDialog;
import app.dialog.RepeatCustomDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AlarmRepeatModeListener extends Lambda implements Function1 {
    public final AlarmSettingsFragment fragment;

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        RepeatCustomDialog repeatCustomDialog;
        // The index is unboxed from Number. Negative values and values above 4 fall to the default
        // case of the switch.
        int intValue = ((Number) obj).intValue();
        if (intValue == 0) {
            AlarmSettingsFragment alarmSettingsFragment = this.fragment;
            int i = AlarmSettingsFragment.DEFAULT_INDEX;
            // The listener is built around the same fragment, so the picked date lands in its
            // tempAlarm.
            DatePickerDialog datePickerDialog = new DatePickerDialog(alarmSettingsFragment.getAppContext(), new AlarmDatePickedListener(alarmSettingsFragment));
            AlarmBean alarmBean = this.fragment.tempAlarm;
            // When tempAlarm is unset, the Kotlin check throws
            // UninitializedPropertyAccessException, so the null assignment after it is never
            // reached.
            if (alarmBean == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                alarmBean = null;
            }
            // The picker is preloaded only when the alarm already uses mode 0, the mode a picked
            // date sets. Otherwise it opens at its own default.
            if (alarmBean.getRepeatMode() == 0) {
                AlarmBean alarmBean2 = this.fragment.tempAlarm;
                if (alarmBean2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                    alarmBean2 = null;
                }
                // Stored values are turned back into picker indices, reversing
                // AlarmDatePickedListener: year 2020 + n gives n, and month m gives m - 1, so
                // month 1 opens on index 0.
                int year = alarmBean2.getYear() - 2020;
                AlarmBean alarmBean3 = this.fragment.tempAlarm;
                if (alarmBean3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                    alarmBean3 = null;
                }
                int month = alarmBean3.getMonth() - 1;
                AlarmBean alarmBean4 = this.fragment.tempAlarm;
                if (alarmBean4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                    alarmBean4 = null;
                }
                // setDate takes year index, month index and day, the same order
                // AlarmDatePickedListener receives them in, and the day is passed unchanged.
                datePickerDialog.setDate(year, month, alarmBean4.getDay());
            }
            // The dialog is shown whether or not it was preloaded.
            datePickerDialog.show();
        } else if (intValue != 1) {
            // Indices other than 0 and 1 apply their pattern at once, with no dialog.
            switch (intValue) {
                case 2:
                    AlarmBean alarmBean20 = this.fragment.tempAlarm;
                    if (alarmBean20 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean20 = null;
                    }
                    alarmBean20.setRepeatMode(1);
                    AlarmBean alarmBean21 = this.fragment.tempAlarm;
                    if (alarmBean21 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean21 = null;
                    }
                    // Index 2 ticks all seven entries, one per weekday.
                    alarmBean21.setRepeatDay(new Boolean[]{Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE});
                    TextView textView4 = this.fragment.tvRepeat;
                    if (textView4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
                        textView4 = null;
                    }
                    AlarmBean alarmBean22 = this.fragment.tempAlarm;
                    if (alarmBean22 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean22 = null;
                    }
                    // The label is refreshed only after mode and days are both set, so
                    // getRepeatTime reads the finished pattern.
                    textView4.setText(alarmBean22.getRepeatTime());
                    break;
                // Index 3 starts from all seven true and then clears positions 0 and 6, leaving
                // positions 1 to 5 set: five days in total.
                case 3:
                    AlarmBean alarmBean5 = this.fragment.tempAlarm;
                    if (alarmBean5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean5 = null;
                    }
                    alarmBean5.setRepeatMode(1);
                    AlarmBean alarmBean6 = this.fragment.tempAlarm;
                    if (alarmBean6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean6 = null;
                    }
                    alarmBean6.setRepeatDay(new Boolean[]{Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE});
                    AlarmBean alarmBean7 = this.fragment.tempAlarm;
                    if (alarmBean7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean7 = null;
                    }
                    Boolean[] repeatDay = alarmBean7.getRepeatDay();
                    AlarmBean alarmBean8 = this.fragment.tempAlarm;
                    if (alarmBean8 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean8 = null;
                    }
                    // The chained assignment first sets getRepeatDay()[6] to false and then
                    // position 0 of the array read above. Both writes go through arrays returned
                    // by getRepeatDay, not through setRepeatDay.
                    repeatDay[0] = alarmBean8.getRepeatDay()[6] = Boolean.FALSE;
                    TextView textView = this.fragment.tvRepeat;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
                        textView = null;
                    }
                    AlarmBean alarmBean9 = this.fragment.tempAlarm;
                    if (alarmBean9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean9 = null;
                    }
                    textView.setText(alarmBean9.getRepeatTime());
                    break;
                // Index 4 is the inverse of index 3: all seven false, then positions 0 and 6 set
                // to true, two days in total.
                case 4:
                    AlarmBean alarmBean10 = this.fragment.tempAlarm;
                    if (alarmBean10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean10 = null;
                    }
                    alarmBean10.setRepeatMode(1);
                    AlarmBean alarmBean11 = this.fragment.tempAlarm;
                    if (alarmBean11 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean11 = null;
                    }
                    alarmBean11.setRepeatDay(new Boolean[]{Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE});
                    AlarmBean alarmBean12 = this.fragment.tempAlarm;
                    if (alarmBean12 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean12 = null;
                    }
                    Boolean[] repeatDay2 = alarmBean12.getRepeatDay();
                    AlarmBean alarmBean13 = this.fragment.tempAlarm;
                    if (alarmBean13 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean13 = null;
                    }
                    repeatDay2[0] = alarmBean13.getRepeatDay()[6] = Boolean.TRUE;
                    TextView textView2 = this.fragment.tvRepeat;
                    if (textView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
                        textView2 = null;
                    }
                    AlarmBean alarmBean14 = this.fragment.tempAlarm;
                    if (alarmBean14 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean14 = null;
                    }
                    textView2.setText(alarmBean14.getRepeatTime());
                    break;
                // Any other index, negative ones included, is stored as the repeat mode unchanged,
                // so index 5 gives mode 5, and the days are reset to seven false.
                default:
                    AlarmBean alarmBean15 = this.fragment.tempAlarm;
                    if (alarmBean15 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean15 = null;
                    }
                    alarmBean15.setRepeatMode(intValue);
                    AlarmBean alarmBean16 = this.fragment.tempAlarm;
                    if (alarmBean16 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean16 = null;
                    }
                    alarmBean16.setRepeatDay(new Boolean[]{Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE});
                    TextView textView3 = this.fragment.tvRepeat;
                    if (textView3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
                        textView3 = null;
                    }
                    AlarmBean alarmBean17 = this.fragment.tempAlarm;
                    if (alarmBean17 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                        alarmBean17 = null;
                    }
                    textView3.setText(alarmBean17.getRepeatTime());
                    break;
            }
        } else {
            // Index 1 opens the custom weekday dialog. The alarm itself is not changed until that
            // dialog confirms.
            AlarmBean alarmBean18 = this.fragment.tempAlarm;
            if (alarmBean18 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                alarmBean18 = null;
            }
            // The stored days are offered only when the alarm is already in mode 1. Any other mode
            // starts the dialog from a fresh array of seven false.
            if (alarmBean18.getRepeatMode() == 1) {
                AlarmBean alarmBean19 = this.fragment.tempAlarm;
                if (alarmBean19 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tempAlarm");
                    alarmBean19 = null;
                }
                repeatCustomDialog = new RepeatCustomDialog(this.fragment.getAppContext(), alarmBean19.getRepeatDay());
            } else {
                repeatCustomDialog = new RepeatCustomDialog(this.fragment.getAppContext(), new Boolean[]{Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE});
            }
            // On confirm, AlarmRepeatDaysListener sets mode 1 and stores the chosen days.
            repeatCustomDialog.setOnConfirmListener(new AlarmRepeatDaysListener(this.fragment));
            repeatCustomDialog.show();
        }
        return Unit.INSTANCE;
    }

    /**
     * Holds the fragment whose tempAlarm, tvRepeat and context each branch uses.
     */
    public AlarmRepeatModeListener(AlarmSettingsFragment alarmSettingsFragment) {
        super(1);
        this.fragment = alarmSettingsFragment;
    }
}
