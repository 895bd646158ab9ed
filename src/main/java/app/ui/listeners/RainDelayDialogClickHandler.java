/*
 * Click callback that dismisses the popup and, if the plan fragment has plans and its hasPlans
 * flag is set, opens the rain delay picker dialog. The dialog's confirm action is set to
 * RainDelaySelectedHandler, which passes the chosen duration on to the presenter.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.PopupWindow;

import com.lorrotor.homgar.smartPlus.ui.fragment.SpPlanFragment;
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RainDelayDialogClickHandler extends Lambda implements Function1 {
   public final PopupWindow popupWindow;
   public final SpPlanFragment fragment;

   @Override
   public final Object invoke(Object value) {
      Intrinsics.checkNotNullParameter((View)value, "it");
      // The popup is dismissed first, so it closes even when no dialog is shown.
      this.popupWindow.dismiss();
      if (this.fragment.plans.size() > 0) {
         SpPlanFragment planFragment = this.fragment;
         if (planFragment.hasPlans) {
            RainDelaySelectDialog.DialogBuilder builder = new RainDelaySelectDialog.DialogBuilder(planFragment.getAppContext());
            // Each click creates a new handler bound to the same fragment.
            builder.setOnConfirmListener(new RainDelaySelectedHandler(this.fragment));
            builder.dialog.show();
         }
      }

      return Unit.INSTANCE;
   }

   public RainDelayDialogClickHandler(PopupWindow popupWindow, SpPlanFragment fragment) {
      super(1);
      this.popupWindow = popupWindow;
      this.fragment = fragment;
   }
}
