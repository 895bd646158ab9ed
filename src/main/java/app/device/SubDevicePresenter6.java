package app.device;

import app.device.mvp.ControllerSettingsView;
import app.dispatch2.CallbackDispatcher;
import app.dispatch2.CallbackDispatcher2;
import app.dispatch2.DispatchingCallback2;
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
import presenter.BasePresenter;
import presenter.BaseView;

/**
 * Deletes and edits sub-devices through the server for the controller settings screen.
 */
public final class SubDevicePresenter6 extends BasePresenter<ControllerSettingsView> {
   public final zi.s_2 handler = new zi.s_2(1);
   /**
    * The token is read once, when the presenter is created; this client does not see later token
    * changes.
    */
   public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

   /**
    * Returns null after hiding the loading indicator when mid names no known main device or no
    * delete request can be built, so callers must allow a null result.
    */
   public final lh.b_2 deleteSubDevice(int index, String deviceId, String mid, String extra) {
      qi.i_2.f(mid, "MID");
      BaseView loadingView = this.view;
      if (loadingView != null) {
         loadingView.showLoading();
      }

      Business business = Business.INSTANCE;
      if (business.getMainDevice(mid) != null) {
         DeleteSubDeviceInfo deleteRequest = business.getSubDeviceDeleteSubRequest(deviceId, mid, extra, index, 1);
         if (deleteRequest != null) {
            String json = new Gson().toJson(deleteRequest.getRequest());
            RequestBody body = RequestBody.Companion.create(MediaType.Companion.parse("application/json; charset=utf-8"),
                    json.toString());
            ih.g_2 observable = BaseObservableKt.configuration(this.client.deleteSubDevice(body));
            BaseView boundView = this.view;
            qi.i_2.c(boundView);
            return ((hh.l_2) observable.d(((ControllerSettingsView) boundView).bindLifecycle()))
                    .a(new SubDeviceResultConsumer(this, mid, deleteRequest, index), new CallbackDispatcher2(this, 13));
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

   /**
    * Updates a sub-device. sid comes from the old device and mid from the new one, and both are
    * always sent.
    */
   public final lh.b_2 updateSubDevice(String hid, String mid, SubDevice newDevice, SubDevice oldDevice) {
      try {
         BaseView loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         JSONObject jsonObject = new JSONObject();
         jsonObject.put("sid", oldDevice.getSid());
         jsonObject.put("mid", newDevice.getMid());
         // Name, portDescribe and param are each added only under their own condition, so the body
         // may hold just sid and mid.
         if (!qi.i_2.a(newDevice.getName(), oldDevice.getName())) {
            // JSONObject.put with a null value removes the key, so a null name is not sent.
            jsonObject.put("name", newDevice.getName());
         }

         if (!qi.i_2.a(newDevice.getPortDescribe(), oldDevice.getPortDescribe())) {
            jsonObject.put("portDescribe", newDevice.getPortDescribe());
         }

         if (!qi.i_2.a(newDevice.getParam(), oldDevice.getParam())) {
            jsonObject.put("param", newDevice.getParam());
         }

         RequestBody body = AppUtils.toJsonBody(jsonObject, "jsonObject.toString()", RequestBody.Companion,
                 MediaType.Companion.parse("application/json; charset=utf-8"));
         ih.g_2 observable = BaseObservableKt.configuration(this.client.setSubDevice(body));
         BaseView boundView = this.view;
         qi.i_2.c(boundView);
         return ((hh.l_2) observable.d(((ControllerSettingsView) boundView).bindLifecycle()))
                 .a(new CallbackDispatcher(this, 3, newDevice), new DispatchingCallback2(this, 19));
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Lets checked exceptions such as JSONException pass without being declared
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
