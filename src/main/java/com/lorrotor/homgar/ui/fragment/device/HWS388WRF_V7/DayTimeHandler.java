/*
 * Two-argument callback that takes an hour and a minute, writes them into the fragment's backlight
 * day time and then calls refreshViews.
 */
package com.lorrotor.homgar.ui.fragment.device.HWS388WRF_V7;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class DayTimeHandler extends Lambda implements Function2 {
    public final HWS388WRFBacklightFragment fragment;
    public DayTimeHandler(HWS388WRFBacklightFragment fragment) {
        super(2);
        this.fragment = fragment;
    }
    @Override
    public final Object invoke(Object p1, Object p2) {
        int hour = ((Number) p1).intValue();
        int minute = ((Number) p2).intValue();
        // Hour and minute are stored as given, with no range check in this handler.
        this.fragment.backlight.setDayHour(hour);
        this.fragment.backlight.setDayMinute(minute);
        // The views refresh only after both fields are set.
        this.fragment.refreshViews();
        return Unit.INSTANCE;
    }
}
