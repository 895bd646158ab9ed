/*
 * Two-argument callback that stores a picked hour and minute in the fragment's disableStartHour
 * and disableStartMinute, then calls refreshUi.
 */
package com.lorrotor.homgar.ui.fragment.device;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class StartWateringHumidityRangeAction extends Lambda implements Function2 {
    public final StartWateringHumidityFragment this$0;

    public StartWateringHumidityRangeAction(StartWateringHumidityFragment startWateringHumidityFragment) {
        super(2);
        this.this$0 = startWateringHumidityFragment;
    }

    @Override
    public final Object invoke(Object hourArg, Object minuteArg) {
        // Each argument is cast to Number, so any boxed numeric type is accepted and truncated by
        // intValue, and no range check is applied.
        int hour = ((Number) hourArg).intValue();
        int minute = ((Number) minuteArg).intValue();
        this.this$0.disableStartHour = hour;
        this.this$0.disableStartMinute = minute;
        this.this$0.refreshUi();
        return Unit.INSTANCE;
    }
}
