/*
 * Click handler, called as a one-argument function with the clicked view, that closes the edit
 * dialog without reading or saving its text.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.EditDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EditDialogDismissListener extends Lambda implements Function1 {
   public final EditDialog dialog;

   public EditDialogDismissListener(EditDialog dialog) {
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
