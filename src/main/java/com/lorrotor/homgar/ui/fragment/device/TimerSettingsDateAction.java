/*
 * Date-picker callback that writes year, month and day into the fragment's tempTimer, forces
 * repeat mode 0, then rebuilds the repeat label in repeatText. Each step re-reads tempTimer from
 * the fragment and throws if it is unset.
 */
package com.lorrotor.homgar.ui.fragment.device;

import android.widget.TextView;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.TimerBean;

import text.StringKey;
import app.text.TextManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Sets a one-off date on the timer and shows it with the "once" label.
 */
public final class TimerSettingsDateAction extends Lambda implements Function3 {
    public final TimerSettingsFragment this$0;

    public TimerSettingsDateAction(TimerSettingsFragment timerSettingsFragment) {
        super(3);
        this.this$0 = timerSettingsFragment;
    }

    @Override
    public final Unit invoke(Object yearArg, Object monthArg, Object dayArg) {
        int year = ((Number) yearArg).intValue();
        int month = ((Number) monthArg).intValue();
        int day = ((Number) dayArg).intValue();
        TimerBean tempTimer = this.this$0.tempTimer;
        if (tempTimer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
            throw null;
        }
        tempTimer.setYear(year);
        tempTimer = this.this$0.tempTimer;
        if (tempTimer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
            throw null;
        }
        // the picker's month is zero-based
        tempTimer.setMonth(month + 1);
        tempTimer = this.this$0.tempTimer;
        if (tempTimer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
            throw null;
        }
        tempTimer.setDay(day);
        tempTimer = this.this$0.tempTimer;
        if (tempTimer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
            throw null;
        }
        // Mode 0 is set unconditionally, so the later repeat-mode test always passes here and the
        // label always gets the prefix.
        tempTimer.setRepeatMode(0);
        tempTimer = this.this$0.tempTimer;
        if (tempTimer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
            throw null;
        }
        // The repeat text is read only after year, month, day and mode have been written.
        String str = tempTimer.getRepeatTime();
        // The UI language "zh-CN" uses a full-width colon as the separator, and every other
        // language uses the ASCII colon.
        String dot = Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "zh-CN") ? "：" : ":";
        tempTimer = this.this$0.tempTimer;
        if (tempTimer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tempTimer");
            throw null;
        }
        if (tempTimer.getRepeatMode() == 0) {
            // With label L and repeat text T, the result is L, then the colon, then T.
            str = TextManager.lookup.getText(StringKey.PLAN_SETTINGS_REPEAT_ONCE) + dot + str;
        }
        // A null repeatText throws after tempTimer has already been changed, so the timer update
        // stays but the label does not.
        TextView tvRepeat = this.this$0.repeatText;
        if (tvRepeat == null) {
            Intrinsics.throwUninitializedPropertyAccessException("repeatText");
            throw null;
        }
        tvRepeat.setText(str);
        return Unit.INSTANCE;
    }
}
