package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.SubDeviceDeleteView;
import app.base.BasePresenter;
import io.reactivex.subjects.BehaviorSubject;

public final class StatisticsPresenter extends BasePresenter<SubDeviceDeleteView> {

    public final BehaviorSubject executor;
    public final HomgarClient client;

    /**
     * Each instance gets its own subject and a client built with the token current at
     * construction.
     */
    public StatisticsPresenter() {
        BehaviorSubject behaviorSubject = new BehaviorSubject(1);
        this.executor = behaviorSubject;
        this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    }
}
