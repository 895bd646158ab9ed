/*
 * Sends new coordinates for the current setting home to the server. setHomeLocation shows the
 * view's loading state, scales the degrees to integer millionths, and builds a JSON body with the
 * home id. It posts that body through setHome and binds the subscription to the view's lifecycle.
 * The success and error consumers then take over, and the success consumer gets the scaled values.
 */
package app.device;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.HomeLocationView;
import app.base.BasePresenter;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Home;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;

public final class HomeLocationPresenter extends BasePresenter<HomeLocationView> {
   public final DeviceHomeDispatcher throttle = new DeviceHomeDispatcher(3);

   public final Disposable setHomeLocation(double lat, double lon) {
      try {
         HomeLocationView locationView = view;
         if(locationView != null) {
            locationView.showLoading();
         }

         // Degrees are stored as millionths and the cast truncates toward zero, so 12.3456789
         // becomes 12345678; even 180 degrees gives 180000000, well inside int range.
         int latitude = (int)(lat * (double)1000000);
         int longitude = (int)(lon * (double)1000000);
         HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
         JSONObject json = new JSONObject();
         Home settingHome = Business.INSTANCE.getMSettingHome();
         String hid;
         // With no setting home, hid stays null, and JSONObject.put with a null value leaves the
         // key out of the body.
         if(settingHome != null) {
            hid = settingHome.getHid();
         } else {
            hid = null;
         }

         json.put("hid", hid);
         json.put("lat", latitude);
         json.put("lon", longitude);
         RequestBody.Companion companion = RequestBody.Companion;

         MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
         String body = json.toString();
         Intrinsics.checkNotNullExpressionValue(body, "jsonObject.toString()");
         Observable observable = BaseObservableKt.configuration(client.setHome(companion.create(mediaType, body)));
         HomeLocationView currentView = view;
         // The loading call tolerates a missing view, but the subscription needs one: a null view
         // throws here and leaves through the catch below.
         Intrinsics.checkNotNull(currentView);
         ObservableSubscribeProxy proxy = (ObservableSubscribeProxy) observable.as(currentView.bindLifecycle());
         // The success consumer gets the same scaled integers that were sent, not the raw degrees.
         HomeSettingConsumer onSuccess = new HomeSettingConsumer(latitude, longitude, this);
         CallbackAdapter onError = new CallbackAdapter(this, 0);
         return proxy.subscribe(onSuccess, onError);
      } catch (Throwable error) {
         throw sneakyThrow(error);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
