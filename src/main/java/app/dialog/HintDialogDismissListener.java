/*
 * Click handler, called as a one-argument function with the clicked view, that closes the hint
 * dialog and does nothing else.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HintDialogDismissListener extends Lambda implements Function1 {
   public final HintDialog dialog;

   public HintDialogDismissListener(HintDialog dialog) {
      super(1);
      this.dialog = dialog;
   }

   @Override
   public final Object invoke(Object o) {
      View it = (View) o;
      // Throws if the view argument is null, so this must be called with the clicked view.
      Intrinsics.checkNotNullParameter(it, "it");
      this.dialog.dismiss();
      return Unit.INSTANCE;
   }
}
