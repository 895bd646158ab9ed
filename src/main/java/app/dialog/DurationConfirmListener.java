/*
 * Click handler for the duration picker's confirm action: it passes the picker's current value to
 * the caller's callback and then dismisses the dialog.
 */
package app.dialog;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DurationConfirmListener extends Lambda implements Function1 {
   public final Function1<? super Integer, ?> onConfirm;
   public final DurationPickerDialog dialog;

   public DurationConfirmListener(Function1<? super Integer, ?> callback, DurationPickerDialog dialog) {
      super(1);
      this.onConfirm = callback;
      this.dialog = dialog;
   }

   @Override
   public final Object invoke(Object o) {
      View it = (View) o;
      Intrinsics.checkNotNullParameter(it, "it");
      // The value is read and delivered before dismiss, so the callback runs while the dialog is
      // still showing.
      this.onConfirm.invoke(this.dialog.durationPicker.getValue());
      this.dialog.dismiss();
      return Unit.INSTANCE;
   }
}
