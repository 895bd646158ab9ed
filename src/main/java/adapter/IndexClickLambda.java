/*
 * Function that reports a click on a device list entry to the adapter's device listener, using the
 * index captured at construction. It does nothing when no listener is set.
 */
package adapter;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class IndexClickLambda extends Lambda<Unit> implements Function1<View, Unit> {
   public final DeviceAdapter adapter;
   public final int index;

   public IndexClickLambda(DeviceAdapter adapter, int index) {
      super(1);
      this.adapter = adapter;
      this.index = index;
   }

   @Override
   public final Unit invoke(View it) {
      Intrinsics.checkNotNullParameter(it, "it");
      DeviceAdapter.DeviceListener listener = this.adapter.listener;
      if (listener != null) {
         // The index is fixed when the function is built, so it does not follow the item if the
         // list is later reordered.
         listener.onItemClick(this.index);
      }

      return Unit.INSTANCE;
   }
}
