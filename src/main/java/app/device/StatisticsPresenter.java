package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.SubDeviceDeleteView;
import app.base.BasePresenter;
import app.device.callback.DeviceHomeDispatcher;

public final class StatisticsPresenter extends BasePresenter<SubDeviceDeleteView> {

    public final DeviceHomeDispatcher executor;
    public final HomgarClient client;

    /**
     * Each instance gets its own store and a client built with the token current at
     * construction.
     */
    public StatisticsPresenter() {
        this.executor = new DeviceHomeDispatcher(1);
        this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    }
}
