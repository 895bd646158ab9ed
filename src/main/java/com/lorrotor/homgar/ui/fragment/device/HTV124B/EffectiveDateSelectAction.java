/*
 * Date-picker callback that writes three wheel indices into the T4Date already held by the
 * fragment's temporary plan, one field at a time, then refreshes the effective-date label from the
 * plan's own formatted text. The T4Date is changed in place rather than replaced, so the plan must
 * already carry a non-null effective date. tempPlan is re-read and null-checked before each use. A
 * null branch throws Kotlin's uninitialized-property exception before the later fields are
 * written, so the earlier writes stay applied.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import android.widget.TextView;

import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.bean.T4Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Stores the picked effective date (year offset from 2020, zero-based month, day)
 * in the temporary plan and shows it.
 */
public final class EffectiveDateSelectAction extends Lambda<Unit> implements Function3<Integer, Integer, Integer, Unit> {
    /**
     * Owning settings screen; its tempPlan and tvEffectiveDate are read again on every call, never
     * cached here.
     */
    public final BlePlanSettingsFragment fragment;

    @Override
    public final Unit invoke(Integer obj, Integer obj2, Integer obj3) {
        int intValue = ((Number) obj).intValue();
        int intValue2 = ((Number) obj2).intValue();
        int intValue3 = ((Number) obj3).intValue();
        PlanBeanNew planBeanNew = this.fragment.tempPlan;
        if (planBeanNew != null) {
            T4Date effectiveDate = planBeanNew.getEffectiveDate();
            // checkNotNull throws if the plan has no effective date, because the setters below
            // need an existing object to change.
            Intrinsics.checkNotNull(effectiveDate);
            // Example: year index 5 is stored as 2025.
            effectiveDate.setYear(intValue + 2020);
            PlanBeanNew planBeanNew2 = this.fragment.tempPlan;
            if (planBeanNew2 != null) {
                T4Date effectiveDate2 = planBeanNew2.getEffectiveDate();
                Intrinsics.checkNotNull(effectiveDate2);
                // The wheel month is zero-based, so index 0 is stored as month 1.
                effectiveDate2.setMonth(intValue2 + 1);
                PlanBeanNew planBeanNew3 = this.fragment.tempPlan;
                if (planBeanNew3 != null) {
                    T4Date effectiveDate3 = planBeanNew3.getEffectiveDate();
                    Intrinsics.checkNotNull(effectiveDate3);
                    effectiveDate3.setDate(intValue3);
                    TextView bleTimingFragment_tvEffectiveDate = this.fragment.tvEffectiveDate;
                    if (bleTimingFragment_tvEffectiveDate != null) {
                        PlanBeanNew planBeanNew4 = this.fragment.tempPlan;
                        if (planBeanNew4 != null) {
                            // The label is read only after year, month and day are all set. A
                            // missing tvEffectiveDate throws.
                            bleTimingFragment_tvEffectiveDate.setText(planBeanNew4.getEffectiveDateText());
                            return Unit.INSTANCE;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("tvEffectiveDate");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
            throw null;
        }
        // The throw call always raises, so the following throw null is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("tempPlan");
        throw null;
    }

    public EffectiveDateSelectAction(BlePlanSettingsFragment blePlanSettingsFragment) {
        super(3);
        this.fragment = blePlanSettingsFragment;
    }
}
