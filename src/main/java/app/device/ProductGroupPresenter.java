package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.AddDeviceView;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.RequestCallback;
import io.reactivex.Observable;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;

public final class ProductGroupPresenter extends BasePresenter<AddDeviceView> {

    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    /**
     * Shows loading, then requests product groups for groupCode in the current language. The view must
     * be attached, because showLoading is guarded but the lifecycle lookup that bounds the
     * subscription is not.
     */
    public final void loadProductGroups(String groupCode) {
        AddDeviceView addDeviceView = this.view;
        if (addDeviceView != null) {
            addDeviceView.showLoading();
        }
        Observable configuration = BaseObservableKt.configuration(this.client.productGroupDistribution(Business.INSTANCE.getLanguage(), groupCode));
        ((ObservableSubscribeProxy) configuration.as(this.view.getLifecycleProvider())).subscribe(new RequestCallback(this, 9), new PresenterRequestConsumer(this, 12));
    }
}
