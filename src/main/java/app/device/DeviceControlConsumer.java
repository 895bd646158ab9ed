/*
 * Handles a device request's success for one of two owners, chosen by which constructor was used.
 * For a UserClientPresenter it stores the control answer's state and remaining time and refreshes
 * the view. For an OperateModule it passes the add-device config on.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import com.lorrotor.homgar.api.http.response.ControlResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.rn.modules.OperateModule;

import app.device.mvp.DeviceView;
import io.reactivex.functions.Consumer;

public final class DeviceControlConsumer implements Consumer {
   /**
    * Set only by the constructors: 1 for OperateModule and 0 for UserClientPresenter.
    */
   public final int caseId;
   public final Object owner;
   public final int portIndex;
   public final String deviceMid;
   public final int value;

   /**
    * This constructor takes portIndex before deviceMid, while the other takes them in the reverse
    * order.
    */
   public DeviceControlConsumer(OperateModule owner, int portIndex, String deviceMid, int value) {
      this.caseId = 1;
      this.owner = owner;
      this.portIndex = portIndex;
      this.deviceMid = deviceMid;
      this.value = value;
   }

   public DeviceControlConsumer(UserClientPresenter owner, String deviceMid, int portIndex, int value) {
      this.caseId = 0;
      this.owner = owner;
      this.deviceMid = deviceMid;
      this.portIndex = portIndex;
      this.value = value;
   }

   @Override
   public final void accept(Object result) {
      switch(this.caseId) {
      case 0: {
         UserClientPresenter presenter = (UserClientPresenter)this.owner;
         String mid = this.deviceMid;
         int port = this.portIndex;
         Optional optional = (Optional)result;
         DeviceView view = presenter.view;
         if (view != null) {
            view.dismissLoading();
         }

         ControlResponse response = (ControlResponse)optional.get();
         // The timestamp is in milliseconds, and integer division truncates toward zero. For
         // example, a timestamp 90,500 ms ahead gives 90 seconds, and a timestamp already past
         // gives a negative value.
         long remainingSeconds = (response.getTimestamp() - System.currentTimeMillis()) / 1000L;
         // The answer's state is the sub device's whole status string, stored whole as the other
         // control answers are.
         Business.INSTANCE.setSubDeviceStatus(mid, port, response.getState(), remainingSeconds);
         DeviceView updatedView = presenter.view;
         if (updatedView != null) {
            updatedView.updateView();
         }

         return;
      }
      default:
         // Any other id hands the product's add-device config to OperateModule with the stored mid
         // and port (the device's addr).
         ((OperateModule)this.owner).productDistributionSuc((AddDeviceConfigBean)((Optional)result).get(), this.deviceMid, this.portIndex);
         return;
      }
   }
}
