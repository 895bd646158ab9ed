/*
 * Sends account-verification requests to the Homgar HTTP service: fetching the customer-service
 * email, sending a register code, sending a verification code and checking a code. Each sending
 * method shows loading on the view and builds a JSON body that carries the last used area code. It
 * posts the body through the shared client and binds the subscription to the view's lifecycle with
 * bindAutoDispose. Results and errors go to small consumer objects chosen by an integer id. The
 * phone or email endpoint is picked by whether the account string fully matches Patterns.PHONE.
 */
package app.device;

import android.util.Patterns;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.device.mvp.RetrieveVerifyCodeView;
import app.dispatch2.TaskDispatcher;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import app.base.BasePresenter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class AccountVerifyPresenter extends BasePresenter<RetrieveVerifyCodeView> {
   /**
    * Built once per presenter without a token argument, and reused by every request method below.
    */
   public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService();

   /**
    * Shows no loading indicator and returns nothing, so the subscription ends only through
    * auto-dispose. A success goes to EmailResponseConsumer id 0 and an error to
    * VerifyCodeResultConsumer id 0.
    */
   public final void loadCustomerServiceEmail() {
      Observable observable = BaseObservableKt.configuration(this.client.customerServiceEmail());
      ((ObservableSubscribeProxy) observable.as(this.view.bindAutoDispose())).subscribe(new EmailResponseConsumer(this, 0), new VerifyCodeResultConsumer(this, 0));
   }

   public final Disposable sendRegisterCode(String email) {
      try {
         RetrieveVerifyCodeView loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         JSONObject jsonObject = new JSONObject();
         jsonObject.put("email", email);
         jsonObject.put("type", 0);
         jsonObject.put("areaCode", Business.INSTANCE.getLastAreaCode());
         String json = jsonObject.toString();
         // The same JSON media type is used for every request body in this presenter.
         RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), json);
         Observable observable = BaseObservableKt.configuration(this.client.getRegisterSendContent(body));
         return ((ObservableSubscribeProxy) observable.as(this.view.bindAutoDispose())).subscribe(new CallbackDispatcher(this, 12), new EmailResponseConsumer(this, 1));
      } catch (Throwable thrown) {
         // JSONObject.put can throw the checked JSONException, which leaves unchanged through
         // rethrow instead of being wrapped.
         throw rethrow(thrown);
      }
   }

   /**
    * The type is copied into the body unchanged and is not checked here.
    */
   public final Disposable sendVerificationCode(int type, String account) {
      try {
         RetrieveVerifyCodeView loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         JSONObject jsonObject = new JSONObject();
         jsonObject.put("areaCode", Business.INSTANCE.getLastAreaCode());
         if (Patterns.PHONE.matcher(account).matches()) {
            jsonObject.put("phone", account);
         } else {
            jsonObject.put("email", account);
         }

         jsonObject.put("type", type);
         String json = jsonObject.toString();
         RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), json);
         Disposable observer;
         // This is the same test as above, so the JSON key and the endpoint always agree: a
         // "phone" body goes to sendPhoneCode and an "email" body to sendEmailCode.
         if (Patterns.PHONE.matcher(account).matches()) {
            Observable observable = BaseObservableKt.configuration(this.client.sendPhoneCode(body));
            observer = ((ObservableSubscribeProxy) observable.as(this.view.bindAutoDispose())).subscribe(new VerifyCodeResultConsumer(this, 1), new ScreenEventRouter(this, 1));
         } else {
            Observable observable = BaseObservableKt.configuration(this.client.sendEmailCode(body));
            // The email path uses RequestResultConsumer for both outcomes, with id 1 for success
            // and id 0 for error.
            observer = ((ObservableSubscribeProxy) observable.as(this.view.bindAutoDispose())).subscribe(new RequestResultConsumer(this, 1), new RequestResultConsumer(this, 0));
         }

         return observer;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Builds the same phone or email body as sendVerificationCode, plus the entered code and a
    * fixed appCode of "1".
    */
   public final Disposable checkVerificationCode(int type, String code, String account) {
      try {
         RetrieveVerifyCodeView loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         JSONObject jsonObject = new JSONObject();
         jsonObject.put("areaCode", Business.INSTANCE.getLastAreaCode());
         if (Patterns.PHONE.matcher(account).matches()) {
            jsonObject.put("phone", account);
         } else {
            jsonObject.put("email", account);
         }

         jsonObject.put("type", type);
         jsonObject.put("code", code);
         jsonObject.put("appCode", "1");
         String json = jsonObject.toString();
         RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"), json);
         Disposable observer;
         if (Patterns.PHONE.matcher(account).matches()) {
            Observable observable = BaseObservableKt.configuration(this.client.checkPhoneCode(body));
            // Both branches hand the entered code to TaskDispatcher id 12, so the success handler
            // gets it along with the server's answer. Only the error handlers differ between phone
            // and email.
            observer = ((ObservableSubscribeProxy) observable.as(this.view.bindAutoDispose())).subscribe(new TaskDispatcher(this, 12, code), new RequestResultConsumer(this, 0));
         } else {
            Observable observable = BaseObservableKt.configuration(this.client.checkEmailCode(body));
            observer = ((ObservableSubscribeProxy) observable.as(this.view.bindAutoDispose())).subscribe(new TaskDispatcher(this, 12, code), new CallbackHandler(this, 7));
         }

         return observer;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows checked exceptions (such as JSON errors) without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so any throwable leaves unchanged. Inside a method
      // with no throws clause, T is inferred as an unchecked type, which lets callers write "throw
      // rethrow(...)".
      throw (T) thrown;
   }
}
