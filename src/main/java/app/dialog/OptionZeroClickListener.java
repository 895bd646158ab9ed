/*
 * Click handler for one snooze choice: it reports value 0 through the dialog's onValueSelected
 * callback and then dismisses, so the callback runs while the dialog is still open.
 */
package app.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class OptionZeroClickListener extends Lambda implements Function1 {
   public final SnoozeDialog choice;

   public OptionZeroClickListener(SnoozeDialog snoozeDialog) {
      super(1);
      this.choice = snoozeDialog;
   }

   @Override
   public final Object invoke(Object o) {
      View it = (View) o;
      Intrinsics.checkNotNullParameter(it, "it");
      this.choice.onValueSelected.invoke(0);
      this.choice.dismiss();
      return Unit.INSTANCE;
   }
}
