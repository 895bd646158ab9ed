/*
 * Touch handler on a panel row. When a finger goes down while the row's sort handle is visible, it
 * asks the adapter's listener to start dragging that holder.
 */
package adapter;

import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class HolderTouchListener implements View.OnTouchListener {
   public final PanelAdapter.PanelViewHolder holder;
   public final PanelAdapter adapter;

   public HolderTouchListener(PanelAdapter.PanelViewHolder holder, PanelAdapter adapter) {
      this.holder = holder;
      this.adapter = adapter;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      PanelAdapter.PanelViewHolder holder = this.holder;
      PanelAdapter adapter = this.adapter;
      Intrinsics.checkNotNullParameter(holder, "$holder");
      Intrinsics.checkNotNullParameter(adapter, "this$0");
      // Action 0 is ACTION_DOWN and visibility 0 is VISIBLE, so a drag starts only on first
      // contact and only while the handle is shown.
      if (event.getAction() == 0 && holder.ivSort.getVisibility() == 0) {
         PanelAdapter.PanelListener listener = adapter.listener;
         if (listener != null) {
            listener.onStartDrag(holder);
         }
      }

      // Returning false leaves the event unconsumed, so the view's normal touch and click handling
      // still runs.
      return false;
   }
}
