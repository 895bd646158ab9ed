/*
 * Applies a temperature unit choice to the fragment. Index 0 shows the unitCelsius label in
 * tvTemperature and clears bit 0x02 of unitFlags; any other index shows unitFahrenheit and sets
 * that bit. Because it touches only bit 0x02 of the shared flags, the other unit setters can run
 * before or after it without conflict.
 */
package com.lorrotor.homgar.ui.fragment.home;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TemperatureUnitSetter extends Lambda implements Function1 {
    public final UnitSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        if (((Number) obj).intValue() == 0) {
            UnitSettingsFragment fragment = this.fragment;
            TextView view = fragment.tvTemperature;
            // Throws naming tvTemperature if the view is unbound, so the next line is never
            // reached.
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvTemperature");
                throw null;
            }
            String unitName = fragment.unitCelsius;
            if (unitName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("unitCelsius");
                throw null;
            }
            view.setText(unitName);
            // The 0xfd mask clears bit 0x02 and keeps the rest of the low byte, so 0x46 becomes
            // 0x44.
            fragment.unitFlags &= 0xfd;
        } else {
            UnitSettingsFragment fragment = this.fragment;
            TextView view = fragment.tvTemperature;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvTemperature");
                throw null;
            }
            String unitName = fragment.unitFahrenheit;
            if (unitName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("unitFahrenheit");
                throw null;
            }
            view.setText(unitName);
            // bit 0x02 marks Fahrenheit
            fragment.unitFlags |= 2;
        }
        return Unit.INSTANCE;
    }

    public TemperatureUnitSetter(UnitSettingsFragment unitSettingsFragment) {
        super(1);
        this.fragment = unitSettingsFragment;
    }
}
