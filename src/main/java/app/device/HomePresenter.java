/*
 * Presenter for the home view, holding a dispatcher built with selector 1 and a client created
 * with the token held at construction.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.HomeView;
import app.device.callback.DeviceHomeDispatcher;

public final class HomePresenter extends BleSyncPresenter<HomeView> {
    public final DeviceHomeDispatcher requestHelper = new DeviceHomeDispatcher(1);

    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
}
