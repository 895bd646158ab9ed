/*
 * Presenter that asks the server to send a verification code. sendCode builds a JSON body with
 * areaCode, type, and either phone or email depending on whether the account looks like a phone
 * number; tmpSign is added only for type 4. It then calls sendPhoneCode or sendEmailCode and
 * subscribes through the view's lifecycle binding. The phone path uses ResultConsumer with
 * PresenterResponseHandler, and the email path uses RequestResultCallback with ErrorHandler. The
 * resulting Disposable is returned to the caller.
 */
package app.device;

import android.util.Patterns;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.device.mvp.BindVerifyCodeView;
import app.dispatch2.RequestResultCallback;
import app.dispatch2.PresenterResponseHandler;
import app.handler.ErrorHandler;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class VerifyCodePresenter extends BasePresenter<BindVerifyCodeView> {
    public final Disposable sendCode(int type, String account, String tmpSign) {
        try {
            // tmpSign must be non-null for every type, even though only type 4 sends it.
            Intrinsics.checkNotNullParameter(account, "account");
            Intrinsics.checkNotNullParameter(tmpSign, "tmpSign");

            Disposable resultConsumer;
            // A new client is built on each call, from the token current at that moment.
            final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
            BindVerifyCodeView view = this.view;

            if (view != null) {
                view.showLoading();
            }

            JSONObject jsonObject = new JSONObject();

            // The signed-in account's token and area, as the fragment's verify step sends them.
            jsonObject.put("areaCode", Business.INSTANCE.getLastAreaCode());

            if (Patterns.PHONE.matcher(account).matches()) {
                jsonObject.put("phone", account);
            } else {
                jsonObject.put("email", account);
            }

            if (type == 4) {
                jsonObject.put("tmpSign", tmpSign);
            }

            jsonObject.put("type", type);

            String jsonString = jsonObject.toString();
            Intrinsics.checkNotNullExpressionValue(jsonString, "jsonObject.toString()");

            RequestBody requestBody = RequestBody.Companion.create(okhttp3.MediaType.Companion.parse("application/json; charset=utf-8"), jsonString);

            // The same match runs again to pick the endpoint, so the JSON key and the endpoint
            // always agree.
            if (Patterns.PHONE.matcher(account).matches()) {
                Consumer onSuccess = new ResultConsumer(this, 0);
                Consumer onError = new PresenterResponseHandler(this, 10);
                Observable observable = BaseObservableKt.configuration(client.sendPhoneCode(requestBody));
                BindVerifyCodeView boundView = this.view;
                // The view must still be attached here, or checkNotNull throws before the request
                // is subscribed.
                Intrinsics.checkNotNull(boundView);
                resultConsumer = ((ObservableSubscribeProxy) observable.as(boundView.bindLifecycle())).subscribe(onSuccess, onError);
            } else {
                Observable observable = BaseObservableKt.configuration(client.sendEmailCode(requestBody));
                BindVerifyCodeView boundView = this.view;
                Intrinsics.checkNotNull(boundView);
                resultConsumer = ((ObservableSubscribeProxy) observable.as(boundView.bindLifecycle())).subscribe(new RequestResultCallback(this, 15), new ErrorHandler(this, 6));
            }

            // The caller may dispose this to cancel the request. AutoDispose also disposes it when
            // the bound lifecycle ends.
            return resultConsumer;
        } catch (Throwable undeclared) {
            // Checked exceptions, such as a JSONException from put, are rethrown unchanged and
            // undeclared.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
