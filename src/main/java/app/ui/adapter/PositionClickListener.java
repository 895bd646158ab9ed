/*
 * Forwards a tariff row click to the adapter's click listener, with the row position fixed when
 * the row was bound rather than read at click time.
 */
package app.ui.adapter;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PositionClickListener extends Lambda implements Function1 {
   public final int position;
   public final TariffAdapter owner;

   public PositionClickListener(TariffAdapter owner, int position) {
      super(1);
      this.owner = owner;
      this.position = position;
   }

   @Override
   public Object invoke(Object view) {
      this.invoke((View)view);
      return Unit.INSTANCE;
   }

   public final void invoke(View view) {
      // The listener field is read on every click; when it is null the click is ignored.
      TariffAdapter.OnItemClickListener listener = this.owner.clickListener;
      if (listener != null) {
         listener.onItemClick(this.position);
      }

   }
}
