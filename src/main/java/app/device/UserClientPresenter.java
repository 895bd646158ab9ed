/*
 * Presenter for a DeviceView that only holds a Homgar HTTP client built with the current token.
 */
package app.device;

import app.device.mvp.DeviceView;
import app.base.BasePresenter;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

public final class UserClientPresenter extends BasePresenter<DeviceView> {
   /**
    * The token is read once, at field initialisation when the presenter is created.
    */
   public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
}
