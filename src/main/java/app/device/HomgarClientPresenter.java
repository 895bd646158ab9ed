/*
 * Presenter for a DeviceView that only holds a Homgar HTTP client, built once with the token
 * current at construction.
 */
package app.device;

import app.device.mvp.DeviceView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import app.base.BasePresenter;

public final class HomgarClientPresenter extends BasePresenter<DeviceView> {
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
}
