/*
 * Cancel handler for the repeat-interval sheet: it dismisses the dialog without reading the day
 * wheel, so no value is reported.
 */
package app.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RepeatIntervalDismissListener extends Lambda implements Function1 {
   public final RepeatIntervalDialog dialog;

   public RepeatIntervalDismissListener(RepeatIntervalDialog dialog) {
      super(1);
      this.dialog = dialog;
   }

   @Override
   public final Object invoke(Object o) {
      View it = (View) o;
      Intrinsics.checkNotNullParameter(it, "it");
      this.dialog.dismiss();
      return Unit.INSTANCE;
   }
}
