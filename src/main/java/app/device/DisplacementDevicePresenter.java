/*
 * Presenter for the displacement view that only holds an API client, built with the session token
 * Business has when the presenter is created.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.base.BasePresenter;
import app.device.mvp.DisplacementView;

public final class DisplacementDevicePresenter extends BasePresenter<DisplacementView> {
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
}
