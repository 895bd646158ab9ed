/*
 * Presenter for TokenView that holds a Homgar client built with the token current at construction,
 * and a DeviceHomeDispatcher created with id 1.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.TokenView;
import app.device.callback.DeviceHomeDispatcher;
import app.base.BasePresenter;

public final class TokenClientPresenter extends BasePresenter<TokenView> {
   /**
    * The token is read once here, so a later token change does not reach this client.
    */
   public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
   public final DeviceHomeDispatcher helper = new DeviceHomeDispatcher(1);
}
