/*
 * Sends a request that invites an account into the home currently being edited. The body carries
 * the home's hid and the account under an email or phone key, chosen by a pattern match. The
 * request uses a client built for this call with the current token, and it is bound to the view
 * with auto-dispose.
 */
package app.device;

import android.util.Patterns;

import app.device.mvp.InviteMemberView;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.RequestCallback;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Home;
import java.util.regex.Matcher;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONException;
import org.json.JSONObject;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public final class InviteMemberPresenter extends BasePresenter<InviteMemberView> {

    /**
     * Invites account into the home being edited (mSettingHome). The hid key is omitted when
     * that home is not set.
     */
    public final Disposable inviteMember(String account, String str2) {
        try {
            InviteMemberView inviteMemberView = this.view;
            if (inviteMemberView != null) {
                inviteMemberView.showLoading();
            }
            Business business = Business.INSTANCE;
            // A new client is made on each call, so it always uses the token current at the time
            // of the invite.
            HomgarClient createHomgarService = ServiceGenerator.INSTANCE.createHomgarService(business.getMToken());
            JSONObject jSONObject = new JSONObject();
            Home mSettingHome = business.getMSettingHome();
            jSONObject.put("hid", mSettingHome != null ? mSettingHome.getHid() : null);
            // Uses Android's built-in e-mail pattern, and the whole string must match.
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(account);
            // The account is sent as e-mail if it looks like one, otherwise as phone number
            String accountKey = "phone";
            if (matcher.matches()) {
                accountKey = "email";
            }
            jSONObject.put(accountKey, account);
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
            Observable inviteMember = BaseObservableKt.configuration(createHomgarService.inviteMember(companion.create(mediaType, jSONObject.toString())));
            // Success is handled by RequestCallback and errors by PresenterRequestConsumer. The
            // returned Disposable allows early cancel.
            return ((ObservableSubscribeProxy) inviteMember.as(this.view.bindAutoDispose())).subscribe(new RequestCallback(this, 19), new PresenterRequestConsumer(this, 27));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
