/*
 * Sends the device's push id and Android SDK level to the server through setUser, using a client
 * built with the current token. The request runs once it is subscribed. Success goes to a
 * PresenterResponseHandler and errors to a CallbackDispatcher, and both are bound to this
 * presenter.
 */
package app.device;

import android.annotation.SuppressLint;
import android.os.Build;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.base.BasePresenter;
import app.device.mvp.PushIdView;
import app.dispatch2.PresenterResponseHandler;
import kotlin.reflect.KProperty;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;
import kotlin.jvm.internal.MutablePropertyReference0Impl;

public final class PushIdPresenter extends BasePresenter<PushIdView> {
   public static final KProperty<Object>[] delegatedProperties = new KProperty[]{new MutablePropertyReference0Impl(PushIdPresenter.class, "logUpload", "<v#0>", 0)};

   @SuppressLint({"CheckResult"})
   public final void uploadLog() {
      try {
         ServiceGenerator service = ServiceGenerator.INSTANCE;
         Business business = Business.INSTANCE;
         HomgarClient client = service.createHomgarService(business.getMToken());
         JSONObject jsonObject = new JSONObject();
         // JSONObject.put declares the checked JSONException, which the catch below passes on
         // through sneakyThrow.
         jsonObject.put("pushId", business.getPushId());
         jsonObject.put("osVersion", Build.VERSION.SDK_INT);
         RequestBody.Companion companion = RequestBody.Companion;
         MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
         String json = jsonObject.toString();
         // Throws if toString returned null, before any request body is built.
         Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
         Observable observable = BaseObservableKt.configuration(client.setUser(companion.create(mediaType, json)));
         PresenterResponseHandler onSuccess = new PresenterResponseHandler(this, 27);
         CallbackDispatcher onError = new CallbackDispatcher(this, 4);
         observable.subscribe(onSuccess, onError);
      } catch (Throwable thrown) {
         // Writing throw before the call lets the compiler see the method end here; sneakyThrow
         // always throws, so its return value is never used.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception (such as JSONException) without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
