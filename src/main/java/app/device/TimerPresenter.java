/*
 * Sends a sub-device's new param to the server. setSubDeviceParam finds the sub-device in Business
 * by mid and address, puts its sid and mid and the param into a JSON body, and posts it through
 * HomgarClient.setSubDevice. The answer is bound to the view's lifecycle, with DeviceParamUpdater
 * handling success and ScreenEventRouter handling failure.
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
import app.device.mvp.BackActionListener;
import app.helpers.AppUtils;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public final class TimerPresenter extends BasePresenter<BackActionListener> {
   public final DeviceHomeDispatcher repository = new DeviceHomeDispatcher(5);
   public final HomgarClient homgarClient;

   public TimerPresenter() {
      this.homgarClient = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
   }

   public final Disposable setSubDeviceParam(int addr, String label, String mid, String iotId, String param) {
      try {
         CommonUtils.checkNotNullPairs(mid, "MID", iotId, "iotId", param, "param");
         BackActionListener loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         // When no sub-device matches mid and addr, sid and mid are put as null. JSONObject.put
         // with a null value removes the key, so the body then carries only param.
         SubDevice subDevice = Business.INSTANCE.getSubDevice(mid, addr);
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("sid", subDevice != null ? subDevice.getSid() : null);
         jsonObject.put("mid", subDevice != null ? subDevice.getMid() : null);
         jsonObject.put("param", param);
         RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
               MediaType.Companion.parse("application/json; charset=utf-8"));
         Observable observable = BaseObservableKt.configuration(this.homgarClient.setSubDevice(body));
         BackActionListener lifecycleView = this.view;
         // Loading is shown only if a view is attached. Subscribing needs it, so a detached view
         // makes this check throw and no request is subscribed.
         Intrinsics.checkNotNull(lifecycleView);
         return ((ObservableSubscribeProxy) observable.as(lifecycleView.bindToLifecycle()))
            .subscribe(new DeviceParamUpdater(this, mid, addr, param), new ScreenEventRouter(this, 0));
      } catch (Throwable thrown) {
         // Every throwable from the try block propagates unchanged, and no Disposable is returned
         // in that case.
         throw rethrow(thrown);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
