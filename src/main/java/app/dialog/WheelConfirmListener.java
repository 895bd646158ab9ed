/*
 * Confirm handler for the repeat-interval sheet: it dismisses the dialog, parses the day wheel's
 * current text item as an int and passes that number to the caller's callback.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.fragment.device.HTV124B.IntervalSelectAction;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class WheelConfirmListener extends Lambda implements Function1 {
   public final RepeatIntervalDialog dialog;
   public final Function1<Integer, Unit> onValueSelected;

   public WheelConfirmListener(RepeatIntervalDialog dialog, IntervalSelectAction onValueSelected) {
      super(1);
      this.dialog = dialog;
      this.onValueSelected = onValueSelected;
   }

   @Override
   public final Object invoke(Object o) {
      View it = (View) o;
      Intrinsics.checkNotNullParameter(it, "it");
      this.dialog.dismiss();
      // The wheel is read after dismiss; parseInt turns the item text into the day count, so "7"
      // gives 7, and it throws NumberFormatException on text that is not a plain decimal number.
      int day = Integer.parseInt(this.dialog.dayPicker.getCurrentItem());
      this.onValueSelected.invoke(day);
      return Unit.INSTANCE;
   }
}
