/*
 * Presenter for ClientView that builds its HTTP client once, from the token Business holds at
 * construction, alongside a DeviceHomeDispatcher created with 2.
 */
package app.device;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.ClientView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import app.base.BasePresenter;

public final class ClientPresenter
extends BasePresenter<ClientView> {
    public final HomgarClient limiter = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    public final DeviceHomeDispatcher help = new DeviceHomeDispatcher(2);
}
