/*
 * Applies a volume unit choice to the fragment. Index 0 shows the unitVolumeL label in tvVolume
 * and clears bit 0x10 of unitFlags; any other value shows unitVolumeGal and sets that bit. It
 * works on the same unitFlags as the other unit setters but writes only bit 0x10.
 */
package com.lorrotor.homgar.ui.fragment.home;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class VolumeUnitSetter extends Lambda implements Function1 {
    public final UnitSettingsFragment fragment;

    @Override
    public final Object invoke(Object obj) {
        if (((Number) obj).intValue() == 0) {
            UnitSettingsFragment fragment = this.fragment;
            TextView view = fragment.tvVolume;
            // Throws naming tvVolume when the view is not bound yet; the label field is checked
            // the same way below.
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvVolume");
                throw null;
            }
            String unitName = fragment.unitVolumeL;
            if (unitName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("unitVolumeL");
                throw null;
            }
            view.setText(unitName);
            // The 0xef mask clears bit 0x10 only, so flags 0x16 become 0x06.
            fragment.unitFlags &= 0xef;
        } else {
            UnitSettingsFragment fragment = this.fragment;
            TextView view = fragment.tvVolume;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvVolume");
                throw null;
            }
            String unitName = fragment.unitVolumeGal;
            if (unitName == null) {
                Intrinsics.throwUninitializedPropertyAccessException("unitVolumeGal");
                throw null;
            }
            view.setText(unitName);
            // bit 0x10 marks gallons
            fragment.unitFlags |= 16;
        }
        return Unit.INSTANCE;
    }

    public VolumeUnitSetter(UnitSettingsFragment unitSettingsFragment) {
        super(1);
        this.fragment = unitSettingsFragment;
    }
}
