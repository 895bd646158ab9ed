/*
 * Two-argument callback that stores a picked hour and minute in the fragment's disableEndHour and
 * disableEndMinute, then calls refreshUi so the screen shows them.
 */
package com.lorrotor.homgar.ui.fragment.device;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class StartWateringHumidityLimitAction extends Lambda implements Function2 {
    public final StartWateringHumidityFragment this$0;

    public StartWateringHumidityLimitAction(StartWateringHumidityFragment startWateringHumidityFragment) {
        super(2);
        this.this$0 = startWateringHumidityFragment;
    }

    @Override
    public final Object invoke(Object hourArg, Object minuteArg) {
        // Each argument is cast to Number and truncated by intValue, and no range check on hour or
        // minute happens here.
        int hour = ((Number) hourArg).intValue();
        int minute = ((Number) minuteArg).intValue();
        this.this$0.disableEndHour = hour;
        this.this$0.disableEndMinute = minute;
        this.this$0.refreshUi();
        return Unit.INSTANCE;
    }
}
