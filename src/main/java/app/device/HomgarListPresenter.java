/*
 * Presenter for a DeviceView that holds one HomgarClient, built when the presenter is constructed
 * using the token Business holds then.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.DeviceView;
import app.base.BasePresenter;

public final class HomgarListPresenter extends BasePresenter<DeviceView> {

    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
}
