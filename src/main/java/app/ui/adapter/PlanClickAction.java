package app.ui.adapter;

import android.view.View;

import com.lorrotor.homgar.bean.PlanBeanNew;

/**
 * Reads switchListener on each click, so a listener set after binding is still used. When none is
 * set, a click does nothing. The plan is the one captured at bind time.
 */
public final class PlanClickAction extends qi.j_2 implements pi.l_2 {

    public final PlanAdapter adapter;
    public final PlanAdapter.PlanViewHolder holder;
    public final PlanBeanNew plan;

    @Override // pi.l_2
    public final Object invoke(Object obj) {
        qi.i_2.f((View) obj, "it");
        PlanAdapter.OnPlanSwitchListener onPlanSwitchListener = this.adapter.switchListener;
        if (onPlanSwitchListener != null) {
            onPlanSwitchListener.onItemAction(this.holder.d(), this.plan);
        }
        return fi.m_2.a;
    }

    public PlanClickAction(PlanBeanNew planBeanNew, PlanAdapter.PlanViewHolder planViewHolder, PlanAdapter planAdapter) {
        super(1);
        this.adapter = planAdapter;
        this.holder = planViewHolder;
        this.plan = planBeanNew;
    }
}
