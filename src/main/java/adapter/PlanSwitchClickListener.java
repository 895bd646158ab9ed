/*
 * Click handler for a plan row that has no sub-device. It asks the adapter's action listener to
 * toggle the PlanBeanNew by MID and port, using the inverse of the row's checked flag.
 */
package adapter;

import android.view.View;

import com.lorrotor.homgar.bean.PlanBeanNew;

import kotlin.jvm.internal.Intrinsics;

public final class PlanSwitchClickListener implements View.OnClickListener {
   public final PlanAdapter adapter;
   public final Object plan;
   public final PlanAdapter.PlanItem beanData;

   public PlanSwitchClickListener(PlanAdapter adapter, Object plan, PlanAdapter.PlanItem beanData) {
      this.adapter = adapter;
      this.plan = plan;
      this.beanData = beanData;
   }

   @Override
   public final void onClick(View view) {
      PlanAdapter adapter = this.adapter;
      Object plan = this.plan;
      PlanAdapter.PlanItem beanData = this.beanData;
      Intrinsics.checkNotNullParameter(adapter, "this$0");
      Intrinsics.checkNotNullParameter(plan, "$plan");
      Intrinsics.checkNotNullParameter(beanData, "$beanData");
      PlanAdapter.PlanActionListener listener = adapter.listener;
      if (listener != null) {
         // The stored Object must be a PlanBeanNew, or this cast throws ClassCastException.
         PlanBeanNew planBean = (PlanBeanNew)plan;
         String mid = planBean.getMID();
         int port = planBean.getPort();
         // The literal "0" is passed where the other toggle handlers pass a sub-device sid. The
         // negated flag means a checked row requests false.
         listener.onPlanGroupToggle(mid, port, "0", beanData.checked ^ true);
      }

   }
}
