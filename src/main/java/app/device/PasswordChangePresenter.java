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
import app.base.BaseView;
import security.PasswordEncoder;
import com.uber.autodispose.ObservableSubscribeProxy;

/**
 * The client is built with the token read once, when the presenter is created.
 */
public final class PasswordChangePresenter extends BasePresenter<ChangePasswordView> {

    public final HomgarClient client;

    public PasswordChangePresenter() {
        this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    }

    /**
     * str is the current password and str2 the new one. Checks run in order: current length, new
     * length, then equality. Each failure hides the loading indicator, shows its message and
     * returns null without sending a request.
     */
    public final Disposable changePassword(String str, String str2) {
        try {
            ChangePasswordView changePasswordView = (ChangePasswordView) this.view;
            if (changePasswordView != null) {
                // Loading is shown before validation, which is why each rejecting path has to hide
                // it again.
                changePasswordView.showLoading();
            }
            if (!isValidPassword(str)) {
                ChangePasswordView changePasswordView2 = (ChangePasswordView) this.view;
                if (changePasswordView2 != null) {
                    changePasswordView2.hideLoading();
                }
                ChangePasswordView changePasswordView3 = (ChangePasswordView) this.view;
                if (changePasswordView3 != null) {
                    changePasswordView3.showError(TextManager.Companion.getText(StringKey.CHANGE_PWD_OLD_PWD_ERR));
                }
                return null;
            } else if (!isValidPassword(str2)) {
                ChangePasswordView changePasswordView4 = (ChangePasswordView) this.view;
                if (changePasswordView4 != null) {
                    changePasswordView4.hideLoading();
                }
                ChangePasswordView changePasswordView5 = (ChangePasswordView) this.view;
                if (changePasswordView5 != null) {
                    changePasswordView5.showError(TextManager.Companion.getText(StringKey.CHANGE_PWD_NEW_PWD_ERR_LENGTH));
                }
                return null;
            } else if (str.equals(str2)) {
                ChangePasswordView changePasswordView6 = (ChangePasswordView) this.view;
                if (changePasswordView6 != null) {
                    changePasswordView6.hideLoading();
                }
                ChangePasswordView changePasswordView7 = (ChangePasswordView) this.view;
                if (changePasswordView7 != null) {
                    changePasswordView7.showError(TextManager.Companion.getText(StringKey.CHANGE_PWD_NO_SAME_PWD));
                }
                return null;
            } else {
                JSONObject jSONObject = new JSONObject();
                // Both passwords are sent only in encoded form.
                jSONObject.put("password", PasswordEncoder.encode(str));
                jSONObject.put("newPassword", PasswordEncoder.encode(str2));
                MediaType parse = MediaType.Companion.parse("application/json; charset=utf-8");
                RequestBody create = RequestBody.Companion.create(jSONObject.toString(), parse);
                Observable configuration = BaseObservableKt.configuration(this.client.setPassword(create));
                // The view must be attached here, since its lifecycle provider is read without a
                // null check. The request is disposed with that lifecycle.
                BaseView v = this.view;
                return ((ObservableSubscribeProxy) configuration.as(((ChangePasswordView) v).getLifecycleProvider())).subscribe(new ErrorHandler(this, 9), new DispatchingCallback(this, 16));
            }
        } catch (Throwable throwable) {
            // A JSONException from put is rethrown as is, not wrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Accepts 6 to 20 characters inclusive: 5 is rejected, 6 and 20 pass, 21 is rejected. A null
     * string throws NullPointerException.
     */
    public final boolean isValidPassword(String str) {
        if (str.length() == 0) {
            return false;
        }
        return str.length() >= 6 && str.length() <= 20;
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
