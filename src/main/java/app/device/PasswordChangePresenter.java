/*
 * Checks a password change locally, then sends it to the server. changePassword shows loading and
 * validates both passwords with isValidPassword. It then encodes both with PasswordEncoder and
 * posts them as a JSON body through client.setPassword. The request is bound to the view's
 * lifecycle. The first consumer passed to subscribe receives each emitted result, and the second
 * receives any error. rethrow lets checked exceptions from JSON building leave changePassword
 * unwrapped.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.device.mvp.ChangePasswordView;
import app.dispatch2.DispatchingCallback;
import app.handler.ErrorHandler;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import app.base.BasePresenter;
import security.PasswordEncoder;
import com.uber.autodispose.ObservableSubscribeProxy;

public final class PasswordChangePresenter extends BasePresenter<ChangePasswordView> {

    public final HomgarClient client;

    public PasswordChangePresenter() {
        // The token is read from Business once, when the presenter is constructed.
        this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    }

    /**
     * password is the current password and newPassword the new one. Checks run in order: current length, new
     * length, then equality. Each failure hides the loading indicator, shows its message and
     * returns null without sending a request.
     */
    public final Disposable changePassword(String password, String newPassword) {
        try {
            ChangePasswordView changePasswordView = this.view;
            if (changePasswordView != null) {
                // Loading is shown before any check, so each early-return branch below has to hide
                // it again.
                changePasswordView.showLoading();
            }
            if (!isValidPassword(password)) {
                ChangePasswordView changePasswordView2 = this.view;
                if (changePasswordView2 != null) {
                    changePasswordView2.hideLoading();
                }
                ChangePasswordView changePasswordView3 = this.view;
                if (changePasswordView3 != null) {
                    changePasswordView3.showError(TextManager.Companion.getText(StringKey.CHANGE_PWD_OLD_PWD_ERR));
                }
                return null;
            } else if (!isValidPassword(newPassword)) {
                ChangePasswordView changePasswordView4 = this.view;
                if (changePasswordView4 != null) {
                    changePasswordView4.hideLoading();
                }
                ChangePasswordView changePasswordView5 = this.view;
                if (changePasswordView5 != null) {
                    changePasswordView5.showError(TextManager.Companion.getText(StringKey.CHANGE_PWD_NEW_PWD_ERR_LENGTH));
                }
                return null;
            } else if (password.equals(newPassword)) {
                ChangePasswordView changePasswordView6 = this.view;
                if (changePasswordView6 != null) {
                    changePasswordView6.hideLoading();
                }
                ChangePasswordView changePasswordView7 = this.view;
                if (changePasswordView7 != null) {
                    changePasswordView7.showError(TextManager.Companion.getText(StringKey.CHANGE_PWD_NO_SAME_PWD));
                }
                return null;
            } else {
                JSONObject jSONObject = new JSONObject();
                // Only the encoded forms of both passwords are placed in the request body.
                jSONObject.put("password", PasswordEncoder.encode(password));
                jSONObject.put("newPassword", PasswordEncoder.encode(newPassword));
                MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
                Observable configuration = BaseObservableKt.configuration(this.client.setPassword(RequestBody.Companion.create(jSONObject.toString(), mediaType)));
                // this.view is dereferenced without a null check here, so the view must be
                // attached when the request is sent. The returned Disposable lets the caller
                // cancel the request early.
                return ((ObservableSubscribeProxy) configuration.as(this.view.getLifecycleProvider())).subscribe(new ErrorHandler(this, 9), new DispatchingCallback(this, 16));
            }
        } catch (Throwable throwable) {
            // Any Throwable, including a checked JSONException from put, propagates as itself
            // rather than wrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Accepts lengths 6 to 20 inclusive: "abcde" (5) fails, "abcdef" (6) passes, and 21 characters
     * fail. A null argument throws NullPointerException at length().
     */
    public final boolean isValidPassword(String password) {
        if (password.length() == 0) {
            return false;
        }
        return password.length() >= 6 && password.length() <= 20;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so the original throwable is thrown unchanged.
        // The RuntimeException return type exists only so callers can write "throw rethrow(...)".
        throw (T) thrown;
    }
}
