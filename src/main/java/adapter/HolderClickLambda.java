/*
 * Single-argument function for a panel row. On click it sends the holder's current adapter
 * position to the adapter's panel listener, and it does nothing when no listener is set.
 */
package adapter;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HolderClickLambda extends Lambda<Unit> implements Function1<View, Unit> {
   public final PanelAdapter adapter;
   public final PanelAdapter.PanelViewHolder holder;

   public HolderClickLambda(PanelAdapter.PanelViewHolder holder, PanelAdapter adapter) {
      super(1);
      this.adapter = adapter;
      this.holder = holder;
   }

   @Override
   public final Unit invoke(View it) {
      Intrinsics.checkNotNullParameter(it, "it");
      PanelAdapter.PanelListener listener = this.adapter.listener;
      if (listener != null) {
         // The position is read at click time, so it follows item moves. It is -1 (NO_POSITION) if
         // the holder is not bound to a current position.
         listener.onItemClick(this.holder.getAdapterPosition());
      }

      return Unit.INSTANCE;
   }
}
