/*
 * Confirm callback of the water-volume dialog. The chosen litre value goes into the plan's
 * temporary water volume, not the volume that PlanModeSelectAction resets. The label is built in
 * litres when a home exists with volume unit 0, and in gallons otherwise, including when there is
 * no home. In both units a whole number is shown without decimals, and any other value is rounded
 * half up to one decimal before the unit name from the string lookup is appended.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import android.widget.TextView;

import app.helpers.AppUtils;
import text.StringKey;
import app.text.StringResources;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.ui.widget.dialog.WaterVolumeDialog;

import java.math.BigDecimal;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Stores the chosen water volume in the temporary plan and shows it in litres
 * or gallons, depending on the home's volume unit.
 */
public final class WaterVolumeSelectAction extends Lambda implements Function2 {
    public final BlePlanSettingsFragment fragment;

    /**
     * p1 is the dialog and p2 is the chosen volume in litres. tempPlan and tvVolume must both be
     * set, or this throws before the dialog is dismissed.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        String str2;
        WaterVolumeDialog dialog = (WaterVolumeDialog) p1;
        float floatValue = ((Number) p2).floatValue();
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        PlanBeanNew planBeanNew = this.fragment.tempPlan;
        if (planBeanNew != null) {
            planBeanNew.setTempWaterVolume(floatValue);
            TextView bleTimingFragment_tvVolume = this.fragment.tvVolume;
            if (bleTimingFragment_tvVolume != null) {
                Home home = Business.INSTANCE.getMHome();
                // z means the shown amount is whole; it starts true and is cleared by the floor
                // test.
                boolean z = true;
                int i = 0;
                // A null home falls through to the gallon branch.
                if (home != null && home.getVolumeUnit() == 0) {
                    PlanBeanNew planBeanNew2 = this.fragment.tempPlan;
                    if (planBeanNew2 != null) {
                        // Whole test: the value equals its own floor. Example: 2.0 is shown as 2
                        // with the litre unit.
                        if (planBeanNew2.getTempWaterVolume() != ((float) Math.floor(this.fragment.tempPlan.getTempWaterVolume()))) {
                            z = false;
                        }
                        if (z) {
                            str2 = AppUtils.appendMappedName(StringResources.lookup, StringKey.UNIT_CAPACITY_L, new StringBuilder().append((int) this.fragment.tempPlan.getTempWaterVolume()));
                        } else {
                            String valueOf = String.valueOf(this.fragment.tempPlan.getTempWaterVolume());
                            // BigDecimal is built from the float's decimal string, and setScale
                            // with mode 4 rounds half up, so 2.25 becomes 2.3.
                            str2 = AppUtils.appendMappedName(StringResources.lookup, StringKey.UNIT_CAPACITY_L, new StringBuilder().append(new BigDecimal(valueOf).setScale(1, 4)));
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                        throw null;
                    }
                } else {
                    PlanBeanNew planBeanNew3 = this.fragment.tempPlan;
                    if (planBeanNew3 != null) {
                        // litres to US gallons
                        String valueOf2 = String.valueOf(planBeanNew3.getTempWaterVolume() * 0.2642f);
                        // Rounded to one decimal before the whole test. Example: 10 L gives 2.642,
                        // shown as 2.6.
                        float floatValue2 = new BigDecimal(valueOf2).setScale(1, 4).floatValue();
                        // Because the test runs after rounding, values that round to a whole
                        // number drop the decimal: 7.57 L gives about 1.99999, which rounds to 2.0
                        // and is shown as 2.
                        if (floatValue2 != ((float) Math.floor(floatValue2))) {
                            z = false;
                        }
                        if (z) {
                            i = (int) floatValue2;
                            str2 = AppUtils.appendMappedName(StringResources.lookup, StringKey.UNIT_CAPACITY_GAL, new StringBuilder().append(i));
                        } else {
                            String valueOf3 = String.valueOf(floatValue2);
                            // Re-rounding the value, which already has one decimal, leaves it
                            // unchanged, so 2.6 stays 2.6.
                            str2 = AppUtils.appendMappedName(StringResources.lookup, StringKey.UNIT_CAPACITY_GAL, new StringBuilder().append(new BigDecimal(valueOf3).setScale(1, 4)));
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                        throw null;
                    }
                }
                bleTimingFragment_tvVolume.setText(str2);
                dialog.dismiss();
                return Unit.INSTANCE;
            }
            Intrinsics.throwUninitializedPropertyAccessException("tvVolume");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
        throw null;
    }

    public WaterVolumeSelectAction(BlePlanSettingsFragment blePlanSettingsFragment) {
        super(2);
        this.fragment = blePlanSettingsFragment;
    }
}
