/*
 * Deletes the signed-in account after a local password length check. deleteAccount shows loading,
 * then either posts the hashed password as a JSON body through a client built with the cached
 * token, or hides loading and shows a password error without sending any request. The request's
 * outcome goes to RequestCallback on success and PresenterRequestConsumer on failure, both
 * subscribed against the attached view's lifecycle.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.mvp.RefreshView;
import app.helpers.AppUtils;
import text.StringKey;
import app.text.TextManager;
import app.util.ListUtils;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.RequestCallback;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;
import app.device.callback.DeviceHomeDispatcher;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class DeleteAccountPresenter extends BasePresenter<RefreshView> {

    public final DeviceHomeDispatcher limiter;
    public final HomgarClient client;

    public DeleteAccountPresenter() {
        this.limiter = new DeviceHomeDispatcher(2);
        // The client is made once per presenter, with the token as it stands when the presenter is
        // constructed.
        this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    }

    public final void deleteAccount(String password) {
        try {
            Intrinsics.checkNotNullParameter(password, "password");
            RefreshView refreshView = view;
            if (refreshView != null) {
                refreshView.showLoading();
            }
            // Accepts lengths 6 to 20 inclusive: a 5-character password falls to the error branch,
            // 6 or 20 characters are sent, and 21 is rejected.
            if (!(password.length() == 0 || password.length() < 6 || password.length() > 20)) {
                JSONObject jsonObject = new JSONObject();
                // Only the hashed form goes into the body; the raw password is never placed in the
                // request.
                jsonObject.put("password", ListUtils.hashPassword(password));
                RequestBody requestBody = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                        MediaType.Companion.parse("application/json; charset=utf-8"));
                Observable configuration = BaseObservableKt.configuration(client.deleteAccount(requestBody));
                RefreshView boundView = this.view;
                // Throws if the view detached after the loading step, because the subscription is
                // bound to that view's lifecycle transformer.
                Intrinsics.checkNotNull(boundView);
                ((ObservableSubscribeProxy) configuration.as(boundView.getLifecycleTransformer())).subscribe(new RequestCallback(this, 12), new PresenterRequestConsumer(this, 14));
                return;
            }
            RefreshView refreshView2 = view;
            if (refreshView2 != null) {
                refreshView2.hideLoading();
            }
            RefreshView refreshView3 = view;
            if (refreshView3 != null) {
                refreshView3.showError(TextManager.lookup.getText(StringKey.DELETE_ACCOUNT_PWD_ERROR));
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
