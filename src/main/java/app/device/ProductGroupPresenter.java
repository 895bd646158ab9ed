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
import app.base.BaseView;
import com.uber.autodispose.ObservableSubscribeProxy;

public final class ProductGroupPresenter extends BasePresenter<AddDeviceView> {

    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

    /**
     * Shows loading, then requests product groups for str in the current language. The view must
     * be attached, because showLoading is guarded but the lifecycle lookup that bounds the
     * subscription is not.
     */
    public final void loadProductGroups(String str) {
        AddDeviceView addDeviceView = (AddDeviceView) this.view;
        if (addDeviceView != null) {
            addDeviceView.showLoading();
        }
        Observable configuration = BaseObservableKt.configuration(this.client.productGroupDistribution(Business.INSTANCE.getLanguage(), str));
        BaseView v = this.view;
        ((ObservableSubscribeProxy) configuration.as(((AddDeviceView) v).getLifecycleProvider())).subscribe(new RequestCallback(this, 9), new PresenterRequestConsumer(this, 12));
    }
}
