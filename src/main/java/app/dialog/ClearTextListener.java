/*
 * Click handler, run as a one-argument function, that empties the edit dialog's field in place
 * through its Editable, so any text watchers on that field see the change.
 */
package app.dialog;

import android.view.View;

import com.lorrotor.homgar.ui.widget.dialog.EditDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ClearTextListener extends Lambda implements Function1 {
   public final EditDialog dialog;

   public ClearTextListener(EditDialog dialog) {
      super(1);
      this.dialog = dialog;
   }

   @Override
   public final Object invoke(Object o) {
      View it = (View) o;
      Intrinsics.checkNotNullParameter(it, "it");
      this.dialog.getEditText().getText().clear();
      return Unit.INSTANCE;
   }
}
