/*
 * Presenter for the service view that holds only a client created with the session token current
 * when the presenter is built, and it defines no requests of its own.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.ServiceView;
import app.base.BasePresenter;

public final class ServicePresenter extends BasePresenter<ServiceView> {
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
}
