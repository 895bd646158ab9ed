/*
 * Presenter for a sub-device settings screen that sends one setting change to the server.
 * setSubDevice shows the loading indicator and looks up the sub-device by MID and did in Business.
 * It posts sid, mid and param as a JSON body and binds the subscription to the view's lifecycle.
 * Success goes to a DeviceUpdateConsumer given the same MID, did and param, and errors go to a
 * DispatchingCallback of kind 25.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.SubDevice;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.device.callback.DeviceHomeDispatcher;
import app.base.BasePresenter;
import app.base.BaseView;
import app.device.mvp.SubDeviceSettingView;
import app.dispatch2.DispatchingCallback;
import kotlin.jvm.internal.Intrinsics;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public final class SubDeviceSettingPresenter extends BasePresenter<SubDeviceSettingView> {
   public final HomgarClient client;
   public final DeviceHomeDispatcher deviceStore;

   public SubDeviceSettingPresenter() {
      this.deviceStore = new DeviceHomeDispatcher(4);
      this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
   }

   /**
    * Returns the Disposable for the request so the caller can cancel it.
    */
   public final Disposable setSubDevice(int did, String dataID, String MID, String iotId, String param) {
      try {
         // A null MID, iotId or param is rejected before any view or network work starts, so the
         // loading indicator is not shown for these bad arguments.
         CommonUtils.checkNotNullPairs(MID, "MID", iotId, "iotId", param, "param");
         BaseView loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         SubDevice subDevice = Business.INSTANCE.getSubDevice(MID, did);
         JSONObject jsonObject = new JSONObject();
         // If no sub-device matches, sid and mid are null, and JSONObject.put with a null value
         // removes the key, so the body then carries only param.
         jsonObject.put("sid", subDevice != null ? subDevice.getSid() : null);
         jsonObject.put("mid", subDevice != null ? subDevice.getMid() : null);
         jsonObject.put("param", param);
         RequestBody.Companion companion = RequestBody.Companion;
         MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
         String json = jsonObject.toString();
         Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
         Observable observable = BaseObservableKt.configuration(this.client.setSubDevice(companion.create(mediaType, json)));
         SubDeviceSettingView currentView = this.view;
         // The view must still be attached at this point: checkNotNull throws if it is gone, and
         // by then the loading indicator has already been shown.
         Intrinsics.checkNotNull(currentView);
         return ((ObservableSubscribeProxy)observable.as(currentView.bindToLifecycle())).subscribe(new DeviceUpdateConsumer(this, MID, did, param), new DispatchingCallback(this, 25));
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception (such as JSONException) without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast lets the compiler accept throwing a checked type without declaring it.
      // At runtime the original throwable propagates and the method never returns normally.
      throw (T)thrown;
   }
}
