/*
 * Applies a length unit choice to the fragment. Index 0 shows the unitLenMm label in tvLength and
 * clears bit 0x04 of unitFlags; any other index shows unitLenIn and sets that bit. The other unit
 * setters write different bits of the same unitFlags, so none of their calls overwrites this one.
 */
package com.lorrotor.homgar.ui.fragment.home;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LengthUnitSetter extends Lambda implements Function1 {
    public final UnitSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        if (((Number) obj).intValue() == 0) {
            UnitSettingsFragment fragment = this.fragment;
            TextView view = fragment.tvLength;
            // Throws naming tvLength if the view is unbound; both branches need the view and their
            // own label set first.
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvLength");
                throw null;
            }
            String unitName = fragment.unitLenMm;
            if (unitName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("unitLenMm");
                throw null;
            }
            view.setText(unitName);
            // The 0xfb mask clears only bit 0x04 within the low byte, so 0x16 becomes 0x12.
            fragment.unitFlags &= 0xfb;
        } else {
            UnitSettingsFragment fragment = this.fragment;
            TextView view = fragment.tvLength;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvLength");
                throw null;
            }
            String unitName = fragment.unitLenIn;
            if (unitName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("unitLenIn");
                throw null;
            }
            view.setText(unitName);
            // bit 0x04 marks inches
            fragment.unitFlags |= 4;
        }
        return Unit.INSTANCE;
    }

    public LengthUnitSetter(UnitSettingsFragment unitSettingsFragment) {
        super(1);
        this.fragment = unitSettingsFragment;
    }
}
