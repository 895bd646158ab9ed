/*
 * Presenter for the unit settings view. It owns a DeviceHomeDispatcher built with 4 and a
 * HomgarClient created with the token that Business holds at construction time.
 */
package app.device;

import app.device.mvp.UnitSettingsView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import app.device.callback.DeviceHomeDispatcher;
import app.base.BasePresenter;

public final class ScenePresenter extends BasePresenter<UnitSettingsView> {
    public final DeviceHomeDispatcher store = new DeviceHomeDispatcher(4);
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
}
