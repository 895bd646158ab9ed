/*
 * Turns a chosen rain delay duration into a date a number of days ahead and encodes that date
 * through ControllerPortParam. It then sends the date slice and the duration to the fragment's
 * presenter for the current home. RainDelayDialogClickHandler installs this as the dialog's
 * confirm callback.
 */
package app.ui.listeners;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.ControllerPortParam;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.T4Date;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpPlanFragment;
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.device.DeviceSettingsPresenter;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RainDelaySelectedHandler extends Lambda implements Function1 {
   public final SpPlanFragment fragment;

   @Override
   public final Object invoke(Object value) {
      // The value arrives untyped through Function1 and is cast here; a null value fails the check
      // below under the name duration.
      RainDelaySelectDialog.Duration duration = (RainDelaySelectDialog.Duration)value;
      String paramName = "duration";
      Intrinsics.checkNotNullParameter(duration, paramName);
      T4Date rainDelayDate;
      label22: {
         // Maps by ordinal: the first constant gives 1 day ahead, the second 2 and the third 3.
         // For example, ordinal 1 calls getT4DateAfterDays(2). Any other ordinal throws
         // NoWhenBranchMatchedException.
         switch(duration.ordinal()) {
         case 0:
            rainDelayDate = T4Date.Companion.getT4DateAfterDays(1);
            break label22;
         case 1:
            rainDelayDate = T4Date.Companion.getT4DateAfterDays(2);
            break label22;
         case 2:
            rainDelayDate = T4Date.Companion.getT4DateAfterDays(3);
            break label22;
         default:
            throw new NoWhenBranchMatchedException();
         }
      }

      // A fresh parameter object is used only to encode the date into its port string; param1 and
      // param2 are other names for the same object.
      ControllerPortParam param = new ControllerPortParam();
      ControllerPortParam param1 = param;
      ControllerPortParam param2 = param;
      param.setRainDelayDate(rainDelayDate);
      // Characters 16 to 24 of the port parameters carry the rain delay date
      String rainDelayParam = param.getParamByPort().substring(16, 24);
      Intrinsics.checkNotNullExpressionValue(rainDelayParam, "this as java.lang.String\u2026ing(startIndex, endIndex)");
      DeviceSettingsPresenter presenter = this.fragment.getPresenter();
      Business business = Business.INSTANCE;
      Home home = business.getMHome();
      String hid;
      // If there is no home or no home id, an empty id is used and the request is still sent.
      if (home == null || (hid = home.getHid()) == null) {
         hid = "";
      }

      // Unlike RainDelayClearHandler, which passes null, this call passes the chosen duration
      // along with the encoded date.
      presenter.setRainDelay(hid, rainDelayParam, duration);
      return Unit.INSTANCE;
   }

   public RainDelaySelectedHandler(SpPlanFragment fragment) {
      super(1);
      this.fragment = fragment;
   }
}
