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
     * Invites account str into the home being edited (mSettingHome). The hid key is omitted when
     * that home is not set.
     */
    public final Disposable inviteMember(String str, String str2) {
        try {
            InviteMemberView inviteMemberView = this.view;
            if (inviteMemberView != null) {
                inviteMemberView.showLoading();
            }
            Business business = Business.INSTANCE;
            // The service is built on each call from the current token, so a token replaced since
            // construction is still picked up.
            HomgarClient createHomgarService = ServiceGenerator.INSTANCE.createHomgarService(business.getMToken());
            JSONObject jSONObject = new JSONObject();
            Home mSettingHome = business.getMSettingHome();
            jSONObject.put("hid", mSettingHome != null ? mSettingHome.getHid() : null);
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(str);
            // The account is sent as e-mail if it looks like one, otherwise as phone number
            String str3 = "phone";
            if (matcher.matches()) {
                str3 = "email";
            }
            jSONObject.put(str3, str);
            RequestBody.Companion companion = RequestBody.Companion;
            MediaType parse = MediaType.Companion.parse("application/json; charset=utf-8");
            String jSONObject2 = jSONObject.toString();
            RequestBody create = companion.create(parse, jSONObject2);
            Observable inviteMember = BaseObservableKt.configuration(createHomgarService.inviteMember(create));
            InviteMemberView inviteMemberView2 = this.view;
            return ((ObservableSubscribeProxy) inviteMember.as(inviteMemberView2.bindAutoDispose())).subscribe(new RequestCallback(this, 19), new PresenterRequestConsumer(this, 27));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
