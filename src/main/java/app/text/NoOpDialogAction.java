/*
 * Dialog callback that does nothing beyond checking that its HintDialog argument is non-null;
 * callers can reuse the shared INSTANCE wherever a button needs no action.
 */
package app.text;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NoOpDialogAction extends Lambda implements Function1 {
   public static final NoOpDialogAction INSTANCE = new NoOpDialogAction();

   public NoOpDialogAction() {
      super(1);
   }

   @Override
   public final Object invoke(Object dialog) {
      Intrinsics.checkNotNullParameter((HintDialog)dialog, "it");
      return Unit.INSTANCE;
   }
}
