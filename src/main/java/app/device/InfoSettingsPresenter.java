/*
 * Presenter over a DeviceView that holds a HomGar API client and a DeviceHomeDispatcher built with
 * the argument 4.
 */
package app.device;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.DeviceView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import app.base.BasePresenter;

public final class InfoSettingsPresenter extends BasePresenter<DeviceView> {
    /**
     * The session token is read once, when the presenter is constructed.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    public final DeviceHomeDispatcher store = new DeviceHomeDispatcher(4);
}
