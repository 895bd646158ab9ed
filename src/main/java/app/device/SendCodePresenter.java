/*
 * Sends a login verification code for an account string. It sets the Business login ISO from the
 * selected country, then builds a JSON body holding the last area code, either a phone or an email
 * field, and type 1. The body is posted to the phone or the email endpoint. The request is tied to
 * the view's lifecycle and its Disposable is returned. Success goes to TaggedCallbackAdapter, and
 * errors go to a handler that depends on the endpoint.
 */
package app.device;

import android.util.Patterns;
import app.device.mvp.LoginView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BasePresenter;
import app.base.BaseView;
import com.uber.autodispose.ObservableSubscribeProxy;

public final class SendCodePresenter
extends BasePresenter<LoginView> {
    public final Disposable sendVerificationCode(String account) {
        try {
            Intrinsics.checkNotNullParameter(account, "account");
            Business business = Business.INSTANCE;
            // Only a country abbreviated exactly "CN" gives login ISO "CN"; every other country,
            // including "cn" in another case, falls back to "US".
            if (Intrinsics.areEqual(business.getCountry().getDomainAbbreviation(), "CN")) {
                business.setLoginIso("CN");
            } else {
                business.setLoginIso("US");
            }
            // Created without a token argument, unlike the presenters that pass the Business
            // token.
            HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService();
            BaseView view = this.view;
            if (view != null) {
                view.showLoading();
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("areaCode", business.getLastAreaCode());
            // Any account not matching Patterns.PHONE is sent as email, even one that is not a
            // valid address.
            if (Patterns.PHONE.matcher(account).matches()) {
                jSONObject.put("phone", account);
            } else {
                jSONObject.put("email", account);
            }
            jSONObject.put("type", 1);
            String json = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
            RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), json);
            Disposable disposable;
            // The same pattern test is repeated to pick the endpoint, so the body field and the
            // endpoint always agree.
            if (Patterns.PHONE.matcher(account).matches()) {
                Observable observable = BaseObservableKt.configuration(client.sendPhoneCode(body));
                LoginView loginView = this.view;
                // A missing view makes checkNotNull throw here, and the catch below rethrows it
                // unchanged.
                Intrinsics.checkNotNull(loginView);
                disposable = ((ObservableSubscribeProxy) observable.as(loginView.bindToLifecycle()))
                        .subscribe(new TaggedCallbackAdapter(this, 1), new CallbackAdapter(this, 3));
            } else {
                Observable observable = BaseObservableKt.configuration(client.sendEmailCode(body));
                LoginView loginView = this.view;
                Intrinsics.checkNotNull(loginView);
                disposable = ((ObservableSubscribeProxy) observable.as(loginView.bindToLifecycle()))
                        .subscribe(new TaggedCallbackAdapter(this, 1), new ResultHandler(this, 0));
            }
            return disposable;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as those from JSONObject.put) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
