/*
 * Turns a click on a BlePortPlanAdapter row into a call on that adapter's actionListener. As a
 * Kotlin Function1 it takes the clicked View, which must be non-null, and returns Unit. It keeps
 * references to the adapter, the row's holder and the plan.
 */
package app.ui.adapter;

import android.view.View;

import com.lorrotor.homgar.bean.PlanBeanNew;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Passes holder.getAdapterPosition() as the position, read at click time, together with the plan captured at bind.
 * Nothing happens while actionListener is null.
 */
public final class PlanItemClickAction extends Lambda implements Function1 {

    public final BlePortPlanAdapter adapter;
    public final BlePortPlanAdapter.PlanViewHolder holder;
    public final PlanBeanNew plan;

    @Override // Function1
    public final Object invoke(Object obj) {
        // A null View fails this check with an exception before the listener is read.
        Intrinsics.checkNotNullParameter((View) obj, "it");
        // The listener is read again on every click, so setting or clearing it after binding
        // affects rows already shown.
        BlePortPlanAdapter.OnPlanActionListener onPlanActionListener = this.adapter.actionListener;
        if (onPlanActionListener != null) {
            onPlanActionListener.onPlanAction(this.holder.getAdapterPosition(), this.plan);
        }

        return Unit.INSTANCE;
    }

    public PlanItemClickAction(BlePortPlanAdapter blePortPlanAdapter, BlePortPlanAdapter.PlanViewHolder planViewHolder, PlanBeanNew planBeanNew) {
        super(1);
        this.adapter = blePortPlanAdapter;
        this.holder = planViewHolder;
        this.plan = planBeanNew;
    }
}
