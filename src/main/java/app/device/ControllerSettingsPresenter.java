/*
 * Deletes and edits sub devices of a main device through a HomgarClient built from the session
 * token. deleteSubDevice asks Business for a ready-made delete request and posts it as Gson JSON,
 * returning null without sending anything when the main device or the request is missing.
 * updateSubDevice posts only the fields that differ between a new and an old SubDevice. Both show
 * loading first and tie the subscription to the view's lifecycle.
 */
package app.device;

import app.device.mvp.ControllerSettingsView;
import app.dispatch2.CallbackDispatcher;
import app.dispatch2.PresenterRequestConsumer;
import app.dispatch2.RequestResultCallback;
import app.helpers.AppUtils;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo;
import com.lorrotor.homgar.bean.SubDevice;
import com.google.gson.Gson;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.json.JSONObject;
import app.base.BasePresenter;
import app.base.BaseView;
import app.capture.EventQuery;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;

public final class ControllerSettingsPresenter extends BasePresenter<ControllerSettingsView> {
   public final EventQuery handler = new EventQuery(1);
   public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

   /**
    * Has no try block, because Gson serialisation raises no JSONException that would need
    * rethrowing.
    */
   public final Disposable deleteSubDevice(int index, String deviceId, String mid, String extra) {
      Intrinsics.checkNotNullParameter(mid, "MID");
      BaseView loadingView = this.view;
      if (loadingView != null) {
         loadingView.showLoading();
      }

      Business business = Business.INSTANCE;
      // Both early-exit paths hide the loading shown above and return null, so callers must accept
      // a null Disposable.
      if (business.getMainDevice(mid) != null) {
         // Business builds the request from deviceId, mid, extra and index plus a fixed last
         // argument; a null result ends the method without a request.
         DeleteSubDeviceInfo deleteRequest = business.getSubDeviceDeleteSubRequest(deviceId, mid, extra, index, 1);
         if (deleteRequest != null) {
            String json = new Gson().toJson(deleteRequest.getRequest());
            RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"),
                    json.toString());
            Observable observable = BaseObservableKt.configuration(this.client.deleteSubDevice(body));
            BaseView boundView = this.view;
            Intrinsics.checkNotNull(boundView);
            // SubDeviceResultConsumer receives the same delete request and index that built the
            // body.
            return ((ObservableSubscribeProxy) observable.as(boundView.bindLifecycle()))
                    .subscribe(new SubDeviceResultConsumer(this, mid, deleteRequest, index), new PresenterRequestConsumer(this, 13));
         }

         BaseView view = this.view;
         if (view != null) {
            view.hideLoading();
         }

         return null;
      }

      BaseView view = this.view;
      if (view != null) {
         view.hideLoading();
      }

      return null;
   }

   public final Disposable updateSubDevice(String hid, String mid, SubDevice newDevice, SubDevice oldDevice) {
      try {
         BaseView loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         // sid comes from oldDevice and mid from newDevice; name, portDescribe and param are each
         // added only when they differ.
         JSONObject jsonObject = new JSONObject();
         jsonObject.put("sid", oldDevice.getSid());
         jsonObject.put("mid", newDevice.getMid());
         // areEqual is null-safe. Example: if only the name changed, the body is sid, mid and the
         // new name; if nothing changed, sid and mid alone are still posted.
         if (!Intrinsics.areEqual(newDevice.getName(), oldDevice.getName())) {
            jsonObject.put("name", newDevice.getName());
         }

         if (!Intrinsics.areEqual(newDevice.getPortDescribe(), oldDevice.getPortDescribe())) {
            jsonObject.put("portDescribe", newDevice.getPortDescribe());
         }

         if (!Intrinsics.areEqual(newDevice.getParam(), oldDevice.getParam())) {
            jsonObject.put("param", newDevice.getParam());
         }

         RequestBody body = AppUtils.createJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                 MediaType.Companion.parse("application/json; charset=utf-8"));
         Observable observable = BaseObservableKt.configuration(this.client.setSubDevice(body));
         BaseView boundView = this.view;
         Intrinsics.checkNotNull(boundView);
         // CallbackDispatcher receives newDevice, the state the server was asked to store.
         return ((ObservableSubscribeProxy) observable.as(boundView.bindLifecycle()))
                 .subscribe(new CallbackDispatcher(this, 3, newDevice), new RequestResultCallback(this, 19));
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Lets checked exceptions such as JSONException pass without being declared
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The erased cast rethrows the throwable unchanged, checked or not.
      throw (T) thrown;
   }
}
