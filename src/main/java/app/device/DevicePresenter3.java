/*
 * Presenter for a DeviceView that only holds a Homgar HTTP client, built once when the presenter
 * is constructed.
 */
package app.device;

import app.device.mvp.DeviceView;
import app.base.BasePresenter;

import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

public final class DevicePresenter3 extends BasePresenter<DeviceView> {
   public final HomgarClient client;

   public DevicePresenter3() {
      // Uses the no-argument factory overload, so no token from Business is passed here.
      this.client = ServiceGenerator.INSTANCE.createHomgarService();
   }
}
