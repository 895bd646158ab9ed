/*
 * Presenter that answers a home invitation. acceptInvite sends the accept flag and the invite id
 * to doInvite. StatusConsumer receives successes and PresenterResponseHandler receives errors,
 * both subscribed through the view's lifecycle. The client is built once with the token current at
 * construction, so a later token change does not reach it. The static block keeps a property
 * reference for a delegated "currentHomeId" value.
 */
package app.device;

import app.dispatch2.PresenterResponseHandler;
import app.device.mvp.HomeManagementView;
import app.helpers.AppUtils;
import app.device.callback.DeviceHomeDispatcher;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.InviteHomeBean;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference0Impl;
import kotlin.reflect.KProperty;
import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;

public final class InviteHomePresenter extends BasePresenter<HomeManagementView> {
    public static final KProperty<Object>[] delegatedProperties;
    /**
     * Built once per presenter with the token current at construction.
     */
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    public final DeviceHomeDispatcher requestHelper = new DeviceHomeDispatcher(3);

    // Reference to the local delegated "currentHomeId" property.
    static {
        KProperty[] properties = new KProperty[1];
        properties[0] = new PropertyReference0Impl(InviteHomePresenter.class, "currentHomeId", "<v#0>", 0);
        delegatedProperties = properties;
    }

    /**
     * Sends acceptFlag and the invite id to doInvite. StatusConsumer receives the bean and the
     * flag to act on the result. Throws if no view is attached when subscribing.
     */
    public final void acceptInvite(int acceptFlag, InviteHomeBean inviteHomeBean) {
        try {
            // A null bean throws here, before any loading is shown.
            Intrinsics.checkNotNullParameter(inviteHomeBean, "inviteHomeBean");
            HomeManagementView homeManagementView = this.view;
            if (homeManagementView != null) {
                homeManagementView.showLoading();
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("acceptFlag", acceptFlag);
            jSONObject.put("id", inviteHomeBean.getId());
            Observable observable = BaseObservableKt.configuration(this.client.doInvite(AppUtils.createJsonBody(jSONObject, "jsonObject.toString()", RequestBody.Companion, MediaType.Companion.parse("application/json; charset=utf-8"))));
            HomeManagementView boundView = this.view;
            // A view must be attached here, or this throws after loading was requested.
            Intrinsics.checkNotNull(boundView);
            ((ObservableSubscribeProxy) observable.as(boundView.bindLifecycle())).subscribe(new StatusConsumer(inviteHomeBean, acceptFlag, this), new PresenterResponseHandler(this, 24));
        } catch (Throwable throwable) {
            // Checked exceptions from building the JSON are rethrown unchanged.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
