/*
 * Function attached to a panel row view. On tap it reports the row's current adapter position to
 * the panel listener, if the adapter has one.
 */
package adapter;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HolderTapLambda extends Lambda<Unit> implements Function1<View, Unit> {
   public final PanelAdapter adapter;
   public final PanelAdapter.PanelViewHolder holder;

   public HolderTapLambda(PanelAdapter.PanelViewHolder holder, PanelAdapter adapter) {
      super(1);
      this.adapter = adapter;
      this.holder = holder;
   }

   @Override
   public final Unit invoke(View it) {
      Intrinsics.checkNotNullParameter(it, "it");
      PanelAdapter.PanelListener listener = this.adapter.listener;
      if (listener != null) {
         // The position comes from the holder at tap time, not from binding, so it stays right
         // after reordering. It can be -1 when the holder is unbound.
         listener.onItemClick(this.holder.getAdapterPosition());
      }

      return Unit.INSTANCE;
   }
}
