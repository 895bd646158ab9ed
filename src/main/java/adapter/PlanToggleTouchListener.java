/*
 * Touch handler on a plan section row. When the finger lifts, it vibrates and sends the plan with
 * the opposite of the rain delay checkbox's current state to the adapter's action listener. The
 * checkbox itself is not changed here.
 */
package adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.bean.PlanBeanNew;

import kotlin.jvm.internal.Intrinsics;

import app.text.VibratorUtils;

public final class PlanToggleTouchListener implements View.OnTouchListener {
   public final RecyclerView.ViewHolder holder;
   public final PlanAdapter owner;
   public final Object plan;

   public PlanToggleTouchListener(RecyclerView.ViewHolder holder, PlanAdapter owner, Object plan) {
      this.holder = holder;
      this.owner = owner;
      this.plan = plan;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      RecyclerView.ViewHolder holder = this.holder;
      PlanAdapter adapter = this.owner;
      Object plan = this.plan;
      Intrinsics.checkNotNullParameter(holder, "$holder");
      Intrinsics.checkNotNullParameter(adapter, "this$0");
      Intrinsics.checkNotNullParameter(plan, "$plan");
      // Action 1 is ACTION_UP, so each gesture is reported once, on release. Down and move events
      // are consumed with no other effect.
      if (event.getAction() == 1) {
         // The holder must be a SectionViewHolder and the plan a PlanBeanNew, or the casts throw
         // ClassCastException.
         PlanAdapter.SectionViewHolder sectionHolder = (PlanAdapter.SectionViewHolder)holder;
         boolean checked;
         // The new state is the inverse of what the box shows now: an unchecked box gives true, a
         // checked one gives false.
         if (sectionHolder.rainDelayCheckBox.isChecked() ^ true) {
            checked = true;
         } else {
            checked = false;
         }

         Context context = adapter.context;
         // The vibration runs before the listener check, so it happens even when no listener is
         // registered.
         VibratorUtils.vibrate2(context);
         PlanAdapter.PlanActionListener listener = adapter.listener;
         if (listener != null) {
            sectionHolder.d();
            listener.onPlanChecked((PlanBeanNew)plan, checked);
         }
      }

      // Returning true consumes every touch, so the view's own onTouchEvent, including its click
      // handling, never runs.
      return true;
   }
}
