/*
 * A Kotlin click callback for PlanAdapter rows that passes the clicked row's position and its
 * captured plan to the adapter's switchListener. It does nothing while that listener is null and
 * always returns Unit.
 */
package app.ui.adapter;

import android.view.View;

import com.lorrotor.homgar.bean.PlanBeanNew;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PlanClickAction extends Lambda implements Function1 {

    public final PlanAdapter adapter;
    public final PlanAdapter.PlanViewHolder holder;
    public final PlanBeanNew plan;

    @Override // Function1
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter((View) obj, "it");
        PlanAdapter.OnPlanSwitchListener onPlanSwitchListener = this.adapter.switchListener;
        if (onPlanSwitchListener != null) {
            // The position comes from the holder at click time, so it reflects moves since
            // binding; it can be -1 (NO_POSITION) when the holder has no adapter position.
            onPlanSwitchListener.onItemAction(this.holder.getAdapterPosition(), this.plan);
        }
        return Unit.INSTANCE;
    }

    /**
     * Arguments come in the order plan, holder, adapter, which differs from the field order and
     * from PlanItemClickAction.
     */
    public PlanClickAction(PlanBeanNew planBeanNew, PlanAdapter.PlanViewHolder planViewHolder, PlanAdapter planAdapter) {
        super(1);
        this.adapter = planAdapter;
        this.holder = planViewHolder;
        this.plan = planBeanNew;
    }
}
