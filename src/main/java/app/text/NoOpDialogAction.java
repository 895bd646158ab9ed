package app.text;

import com.lorrotor.homgar.ui.widget.dialog.HintDialog;

/**
 * Shared dialog callback that deliberately does nothing. Use INSTANCE rather than creating new
 * ones.
 */
public final class NoOpDialogAction extends qi.j_2 implements pi.l_2 {
   public static final NoOpDialogAction INSTANCE = new NoOpDialogAction();

   public NoOpDialogAction() {
      super(1);
   }

   @Override
   public final Object invoke(Object dialog) {
      qi.i_2.f((HintDialog)dialog, "it");
      return fi.m_2.a;
   }
}
