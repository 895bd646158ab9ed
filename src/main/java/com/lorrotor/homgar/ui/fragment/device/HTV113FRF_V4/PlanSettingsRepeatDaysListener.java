/*
 * Applies the days confirmed in a custom repeat dialog to the plan being edited in the plan
 * settings fragment. invoke scans the Boolean array, sets tempPlan's repeat mode and days from the
 * result, then writes tempPlan.getRepeatTime() into tvRepeat. PlanSettingsRepeatModeListener
 * creates this callback when mode 4 is picked, so tempPlan must already be set by the fragment.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4;

import android.widget.TextView;

import com.lorrotor.homgar.bean.PlanBeanNew;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import java.util.Iterator;
import kotlin.jvm.internal.ArrayIteratorKt;

public final class PlanSettingsRepeatDaysListener extends Lambda<Unit> implements Function1<Boolean[], Unit> {
    public final HTV113FRF_V4PlanSettingsFragment fragment;
    public PlanSettingsRepeatDaysListener(HTV113FRF_V4PlanSettingsFragment fragment) {
        super(1);
        this.fragment = fragment;
    }

    @Override
    public final Unit invoke(Boolean[] days) {
        Boolean[] days2 = days;
        Intrinsics.checkNotNullParameter(days2, "days");
        // Every element is visited, with no early exit on the first false. An empty array leaves
        // allSelected true, so it gives daily mode, and a null element would fail on unboxing.
        Iterator dayIterator = ArrayIteratorKt.iterator(days2);
        boolean allSelected = true;
        while (dayIterator.hasNext()) {
            Object element = dayIterator.next();
            boolean selected = ((Boolean) element).booleanValue();
            if (!selected) {
                allSelected = false;
            }
        }
        // every day selected means daily mode (1), otherwise custom days (4)
        if (!allSelected) {
            PlanBeanNew planBeanNew = fragment.tempPlan;
            if (planBeanNew != null) {
                // The mode is set before the days are stored, and the array is kept exactly as
                // passed. For example, seven values with one false stay mode 4 with that array.
                planBeanNew.setRepeatMode(4);
                PlanBeanNew planBeanNew2 = fragment.tempPlan;
                if (planBeanNew2 != null) {
                    planBeanNew2.setRepeatDay(days2);
                } else {
                    // Any read of tempPlan or tvRepeat that finds null throws
                    // UninitializedPropertyAccessException; the throw null lines are never
                    // reached.
                    Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                throw null;
            }
        } else {
            PlanBeanNew planBeanNew3 = fragment.tempPlan;
            if (planBeanNew3 != null) {
                planBeanNew3.setRepeatMode(1);
                PlanBeanNew planBeanNew4 = fragment.tempPlan;
                if (planBeanNew4 != null) {
                    // In daily mode the stored days are reset to seven false values, so the
                    // all-true pattern itself is not kept.
                    planBeanNew4.setRepeatDay(new Boolean[]{false, false, false, false, false, false, false});
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                throw null;
            }
        }
        // The label text comes from getRepeatTime only after both fields are set, so it reflects
        // the new mode and days.
        TextView textView = fragment.tvRepeat;
        if (textView != null) {
            PlanBeanNew planBeanNew5 = fragment.tempPlan;
            if (planBeanNew5 != null) {
                textView.setText(planBeanNew5.getRepeatTime());
                return Unit.INSTANCE;
            }
            Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tvRepeat");
        throw null;
    }
}
