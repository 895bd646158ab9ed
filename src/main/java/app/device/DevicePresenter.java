/*
 * Holds only a HomgarClient for a BackgroundSelectView, created once at construction with the
 * token Business holds at that moment.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.BackgroundSelectView;
import app.base.BasePresenter;

public final class DevicePresenter extends BasePresenter<BackgroundSelectView> {
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
}
