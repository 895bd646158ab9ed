/*
 * Click callback, given the clicked view, that closes the popup. If the plan fragment holds at
 * least one plan and its hasPlans flag is set, it asks the fragment's presenter to set the rain
 * delay for the current home. The value sent is a fixed eight-character string with a null
 * duration.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.PopupWindow;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpPlanFragment;

import app.device.DeviceSettingsPresenter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RainDelayClearHandler extends Lambda implements Function1 {
   public final PopupWindow popupWindow;
   public final SpPlanFragment fragment;

   @Override
   public final Object invoke(Object value) {
      Intrinsics.checkNotNullParameter((View)value, "it");
      // The popup is dismissed first, whether or not a request follows.
      this.popupWindow.dismiss();
      if (this.fragment.plans.size() > 0) {
         SpPlanFragment planFragment = this.fragment;
         if (planFragment.hasPlans) {
            DeviceSettingsPresenter presenter = planFragment.getPresenter();
            Business business = Business.INSTANCE;
            Home home = business.getMHome();
            String hid;
            // If there is no current home, or the home has no id, an empty id is sent instead of
            // skipping the call.
            if (home == null || (hid = home.getHid()) == null) {
               hid = "";
            }

            presenter.setRainDelay(hid, "00000000", null);
         }
      }

      // Unit is returned because Function1 needs a result; it carries no data.
      return Unit.INSTANCE;
   }

   public RainDelayClearHandler(PopupWindow popupWindow, SpPlanFragment fragment) {
      super(1);
      this.popupWindow = popupWindow;
      this.fragment = fragment;
   }
}
