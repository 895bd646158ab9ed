/*
 * Forwards a click on a device panel row to the owning adapter's listener, passing the position
 * the holder has at the moment of the click.
 */
package app.ui.adapter;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ItemClickForwarderA extends Lambda implements Function1 {
   public final DevicePanelAdapter.PanelHolder holder;
   public final DevicePanelAdapter owner;

   public ItemClickForwarderA(DevicePanelAdapter owner, DevicePanelAdapter.PanelHolder holder) {
      super(1);
      this.owner = owner;
      this.holder = holder;
   }

   @Override
   public Object invoke(Object view) {
      this.invoke((View)view);
      return Unit.INSTANCE;
   }

   public final void invoke(View view) {
      // The listener is fetched on each click, so one set after binding is still reached; with
      // none set the click is dropped. getAdapterPosition can be -1 while the row is unbound.
      DevicePanelAdapter.PanelListener listener = this.owner.getListener();
      if (listener != null) {
         listener.onItemClick(this.holder.getAdapterPosition());
      }

   }
}
