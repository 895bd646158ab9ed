package app.device;

import android.util.Patterns;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.mvp.ResetPasswordView;
import app.handler.ResponseSuccessHandler;
import text.StringKey;
import app.text.TextManager;
import app.util.ListUtils;
import app.dispatch2.TaskDispatcher;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;
import app.base.BaseView;
import io.reactivex.disposables.Disposable;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

/**
 * Resets a password using a code sent to a phone number or email address.
 */
public final class ResetPasswordPresenter extends BasePresenter<ResetPasswordView> {

    /**
     * Returns null when the password length is rejected, so callers must handle a null Disposable.
     */
    public final Disposable resetPassword(final String str, String str2, String str3) {
        try {
            Intrinsics.checkNotNullParameter(str2, "password");
            final ResetPasswordView resetPasswordView = (ResetPasswordView) this.view;
            if (resetPasswordView != null) {
                resetPasswordView.showLoading();
            }
            // Accepts 6 to 20 characters inclusive. For example, 5 and 21 are rejected, and 6 and
            // 20 are sent.
            if (!(str2.length() == 0 || str2.length() < 6 || str2.length() > 20)) {
                // This client is created without a token, unlike the presenters that pass one.
                HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService();
                JSONObject jsonObject = new JSONObject();
                // The area code is sent for both phone and email.
                jsonObject.put("areaCode", Business.INSTANCE.getLastAreaCode());
                // Android's Patterns.PHONE decides the route. The same test is repeated below to
                // pick the endpoint, so the body field and the endpoint always agree. An address
                // with '@' takes the email route.
                if (Patterns.PHONE.matcher(str).matches()) {
                    jsonObject.put("phone", str);
                } else {
                    jsonObject.put("email", str);
                }
                // Only the hash is sent, never the typed password.
                jsonObject.put("password", ListUtils.hashPassword(str2));
                jsonObject.put("code", str3);
                // The type is always 1 for this request.
                jsonObject.put("type", 1);
                String jSONObject = jsonObject.toString();
                Intrinsics.checkNotNullExpressionValue(jSONObject, "jsonObject.toString()");
                RequestBody create = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), jSONObject);
                if (Patterns.PHONE.matcher(str).matches()) {
                    Observable configuration = BaseObservableKt.configuration(client.resetPasswordByPhone(create));
                    BaseView baseView = this.view;
                    Intrinsics.checkNotNull(baseView);
                    return ((ObservableSubscribeProxy) configuration.as(((ResetPasswordView) baseView).getLifecycleTransformer())).subscribe(new TaskDispatcher(this, 8, str), new CallbackHandler(this, 0));
                }
                Observable configuration2 = BaseObservableKt.configuration(client.resetPasswordByEmail(create));
                BaseView baseView2 = this.view;
                Intrinsics.checkNotNull(baseView2);
                return ((ObservableSubscribeProxy) configuration2.as(((ResetPasswordView) baseView2).getLifecycleTransformer())).subscribe(new ResponseSuccessHandler(this, 3, str), new TaggedCallbackAdapter(this, 2));
            }
            // No request is made here. Loading is undone before the length error shows.
            ResetPasswordView resetPasswordView2 = (ResetPasswordView) this.view;
            if (resetPasswordView2 != null) {
                resetPasswordView2.hideLoading();
            }
            ResetPasswordView resetPasswordView3 = (ResetPasswordView) this.view;
            if (resetPasswordView3 != null) {
                resetPasswordView3.showError(TextManager.lookup.getText(StringKey.REGISTER_PASSWORD_ERROR_LENGTH));
            }
            return null;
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
