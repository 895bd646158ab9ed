/*
 * Touch handler on a device row. When a finger goes down while the row's sort handle is visible,
 * it asks the adapter's listener to start dragging that holder.
 */
package adapter;

import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ItemTouchListener implements View.OnTouchListener {
   public final DeviceAdapter.DeviceViewHolder holder;
   public final DeviceAdapter adapter;

   public ItemTouchListener(DeviceAdapter.DeviceViewHolder holder, DeviceAdapter adapter) {
      this.holder = holder;
      this.adapter = adapter;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      DeviceAdapter.DeviceViewHolder holder = this.holder;
      DeviceAdapter adapter = this.adapter;
      Intrinsics.checkNotNullParameter(holder, "$holder");
      Intrinsics.checkNotNullParameter(adapter, "this$0");
      // Action 0 is ACTION_DOWN and visibility 0 is VISIBLE, so dragging begins on first contact
      // and only while the handle is shown.
      if (event.getAction() == 0 && holder.ivSort.getVisibility() == 0) {
         DeviceAdapter.DeviceListener listener = adapter.listener;
         if (listener != null) {
            listener.onStartDrag(holder);
         }
      }

      // Returning false does not consume the touch, so other handlers on the view still get it.
      return false;
   }
}
