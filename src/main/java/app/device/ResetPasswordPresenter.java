/*
 * Resets a password using a verification code. resetPassword checks the new password's length,
 * then builds a JSON body with the area code, the account as phone or email, the hashed password,
 * the code and a type, and sends it to the phone or the email endpoint. Success and failure go to
 * handler objects bound to the view's lifecycle, and the returned Disposable lets the caller
 * cancel the request. Null is returned when the length check fails and nothing is sent.
 */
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
import io.reactivex.disposables.Disposable;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class ResetPasswordPresenter extends BasePresenter<ResetPasswordView> {

    public final Disposable resetPassword(final String account, String password, String code) {
        try {
            Intrinsics.checkNotNullParameter(password, "password");
            final ResetPasswordView resetPasswordView = this.view;
            if (resetPasswordView != null) {
                resetPasswordView.showLoading();
            }
            // Uses the same 6-to-20-character window as account deletion: "abc12" (5 characters)
            // gets the length error, while "abc123" (6 characters) is sent.
            if (!(password.length() == 0 || password.length() < 6 || password.length() > 20)) {
                // The client is built on each call, without a token argument.
                HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("areaCode", Business.INSTANCE.getLastAreaCode());
                // Android's Patterns.PHONE decides the field name; anything it does not fully
                // match as a phone number, such as an address containing "@", is sent as email.
                if (Patterns.PHONE.matcher(account).matches()) {
                    jsonObject.put("phone", account);
                } else {
                    jsonObject.put("email", account);
                }
                jsonObject.put("password", ListUtils.hashPassword(password));
                jsonObject.put("code", code);
                jsonObject.put("type", 1);
                String json = jsonObject.toString();
                Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
                RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), json);
                // Repeats the test above, so the endpoint always agrees with the field chosen in
                // the body.
                if (Patterns.PHONE.matcher(account).matches()) {
                    Observable configuration = BaseObservableKt.configuration(client.resetPasswordByPhone(body));
                    ResetPasswordView boundView = this.view;
                    Intrinsics.checkNotNull(boundView);
                    // Phone resets report through TaskDispatcher and CallbackHandler, and email
                    // resets through ResponseSuccessHandler and TaggedCallbackAdapter; both
                    // success handlers are given the account.
                    return ((ObservableSubscribeProxy) configuration.as(boundView.getLifecycleTransformer())).subscribe(new TaskDispatcher(this, 8, account), new CallbackHandler(this, 0));
                }
                Observable configuration2 = BaseObservableKt.configuration(client.resetPasswordByEmail(body));
                ResetPasswordView boundView = this.view;
                Intrinsics.checkNotNull(boundView);
                return ((ObservableSubscribeProxy) configuration2.as(boundView.getLifecycleTransformer())).subscribe(new ResponseSuccessHandler(this, 3, account), new TaggedCallbackAdapter(this, 2));
            }
            ResetPasswordView resetPasswordView2 = this.view;
            if (resetPasswordView2 != null) {
                resetPasswordView2.hideLoading();
            }
            ResetPasswordView resetPasswordView3 = this.view;
            if (resetPasswordView3 != null) {
                resetPasswordView3.showError(TextManager.lookup.getText(StringKey.REGISTER_PASSWORD_ERROR_LENGTH));
            }
            // Null means no request was made, so callers must check for it before disposing.
            return null;
        } catch (JSONException e) {
            // A JSONException from put leaves as an unchecked throw of the same object, so the
            // method needs no throws clause.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
