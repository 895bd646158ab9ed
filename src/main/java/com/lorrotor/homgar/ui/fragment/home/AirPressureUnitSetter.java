/*
 * Handles the choice of an air pressure unit. The chosen index selects one of three label strings
 * on the fragment, shows it in tvAirPressure, and rewrites bits 0x20 and 0x40 of the fragment's
 * shared unitFlags. Index 0 clears both bits, index 1 sets only 0x20, and any other value sets
 * only 0x40. The view and the chosen label must both be set on the fragment before the call, or it
 * throws.
 */
package com.lorrotor.homgar.ui.fragment.home;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AirPressureUnitSetter extends Lambda implements Function1 {
    public final UnitSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        // The Number argument is read as an int, so a value such as 2 or -1 falls through to the
        // last (mmHg) branch.
        int value = ((Number) obj).intValue();
        if (value != 0) {
            if (value != 1) {
                UnitSettingsFragment fragment = this.fragment;
                TextView view = fragment.tvAirPressure;
                // Throws UninitializedPropertyAccessException naming the property when the view is
                // not yet bound, so the throw below it is never reached.
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvAirPressure");
                    throw null;
                }
                String unitName = fragment.unitAirPressureMmHg;
                if (unitName == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("unitAirPressureMmHg");
                    throw null;
                }
                view.setText(unitName);
                // bits 0x20 and 0x40 together encode the pressure unit
                UnitSettingsFragment fragment1 = this.fragment;
                // Clears 0x20 and then sets 0x40, so flags 0x26 become 0x06 and then 0x46. The
                // 0xdf mask also drops any bits above 0xff.
                fragment1.unitFlags = (fragment1.unitFlags & 0xdf) | 64;
            } else {
                UnitSettingsFragment fragment = this.fragment;
                TextView view = fragment.tvAirPressure;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvAirPressure");
                    throw null;
                }
                String unitName = fragment.unitAirPressureInHg;
                if (unitName == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("unitAirPressureInHg");
                    throw null;
                }
                view.setText(unitName);
                UnitSettingsFragment fragment1 = this.fragment;
                // Sets 0x20 and then clears 0x40, so flags 0x46 become 0x66 and then 0x26.
                fragment1.unitFlags = (fragment1.unitFlags | 32) & 0xbf;
            }
        } else {
            UnitSettingsFragment fragment = this.fragment;
            TextView view = fragment.tvAirPressure;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvAirPressure");
                throw null;
            }
            String unitName = fragment.unitAirPressureMPA;
            if (unitName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("unitAirPressureMPA");
                throw null;
            }
            view.setText(unitName);
            // The 0x9f mask clears both pressure bits in one step and leaves bits 0x01 to 0x10 as
            // they were, so 0x46 becomes 0x06.
            fragment.unitFlags &= 0x9f;
        }
        return Unit.INSTANCE;
    }

    public AirPressureUnitSetter(UnitSettingsFragment unitSettingsFragment) {
        // super(1) declares the arity to the Kotlin Lambda base, matching the one-argument invoke.
        super(1);
        this.fragment = unitSettingsFragment;
    }
}
