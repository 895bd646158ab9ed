/*
 * Click handler for a plan row backed by a PlanBeanNew. It asks the adapter's action listener to
 * toggle the plan for the captured sub-device, passing MID, port, sid and the inverse of the row's
 * checked flag.
 */
package adapter;

import android.view.View;

import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.bean.SubDevice;

import kotlin.jvm.internal.Intrinsics;

public final class PlanClickListener implements View.OnClickListener {
   public final PlanAdapter adapter;
   public final Object plan;
   public final SubDevice device;
   public final PlanAdapter.PlanItem beanData;

   public PlanClickListener(PlanAdapter adapter, Object plan, SubDevice device, PlanAdapter.PlanItem beanData) {
      this.adapter = adapter;
      this.plan = plan;
      this.device = device;
      this.beanData = beanData;
   }

   @Override
   public final void onClick(View view) {
      PlanAdapter adapter = this.adapter;
      Object plan = this.plan;
      SubDevice device = this.device;
      PlanAdapter.PlanItem beanData = this.beanData;
      Intrinsics.checkNotNullParameter(adapter, "this$0");
      Intrinsics.checkNotNullParameter(plan, "$plan");
      // The plan and row data are null-checked, but the device is not. A null device makes getSid
      // throw on click.
      Intrinsics.checkNotNullParameter(beanData, "$beanData");
      PlanAdapter.PlanActionListener listener = adapter.listener;
      if (listener != null) {
         // The stored Object must be a PlanBeanNew, or this cast throws ClassCastException.
         PlanBeanNew planBean = (PlanBeanNew)plan;
         String mid = planBean.getMID();
         String sid = device.getSid();
         // The inverted flag is the wanted state, for example true when the row is unchecked. The
         // row's own flag is left unchanged here.
         listener.onPlanGroupToggle(mid, planBean.getPort(), sid, beanData.checked ^ true);
      }

   }
}
