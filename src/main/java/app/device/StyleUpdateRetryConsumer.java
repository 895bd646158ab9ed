/*
 * Rx error consumer for a sub-device style update on SubDeviceStatusPresenter. It captures every
 * argument of updateSubDeviceStyle so that the call can be repeated unchanged. Each failure is
 * logged under the presenter's tag, and the presenter's shared count decides when the update is
 * sent again.
 */
package app.device;

import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.bean.SubDevice;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class StyleUpdateRetryConsumer implements Consumer {
   public final SubDeviceStatusPresenter presenter;
   public final String hid;
   public final String iotId;
   public final String param;
   public final String style;
   public final SubDevice device;

   public StyleUpdateRetryConsumer(SubDeviceStatusPresenter presenter, String hid, String iotId, String param, String style, SubDevice device) {
      this.presenter = presenter;
      this.hid = hid;
      this.iotId = iotId;
      this.param = param;
      this.style = style;
      this.device = device;
   }

   @Override
   public final void accept(Object o) {
      SubDeviceStatusPresenter presenter = this.presenter;
      String hid = this.hid;
      String iotId = this.iotId;
      String param = this.param;
      String style = this.style;
      SubDevice device = this.device;
      Throwable error = (Throwable) o;
      // Each captured value is checked for null before anything is logged, so a null argument
      // throws here and skips both logging and the retry.
      Intrinsics.checkNotNullParameter(presenter, "this$0");
      Intrinsics.checkNotNullParameter(hid, "$HID");
      Intrinsics.checkNotNullParameter(iotId, "$iotId");
      Intrinsics.checkNotNullParameter(param, "$param");
      Intrinsics.checkNotNullParameter(style, "$style");
      Intrinsics.checkNotNullParameter(device, "$device");
      // An ApiException goes through EventMsgFactory and any other throwable through MiscUtils,
      // and neither is shown on a view.
      if (error instanceof ApiException) {
         EventMsgFactory.logApiException((ApiException) error, Logger.instance, presenter.tag);
      } else {
         MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
      }

      // count lives on the presenter. Failures one and two are only logged; on the third,
      // count is reset and updateSubDeviceStyle is called once more with the same arguments.
      if (++presenter.count > 2) {
         // The count goes back to zero before the call, so later failures count from one again,
         // and two more failures are only logged before the next repeat.
         presenter.count = 0;
         presenter.updateSubDeviceStyle(hid, iotId, param, style, device);
      }
   }
}
