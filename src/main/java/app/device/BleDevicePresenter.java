package app.device;

import app.capture.EventQuery;
import app.device.mvp.BleAutoDeviceView;
import app.dispatch2.CallbackDispatcher4;
import app.handlers.DeviceRenameErrorConsumer;
import app.shape.ShapeLambda;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

/**
 * Presenter for a BLE automation device screen. It renames the main device or one of its sub
 * devices, and moves a BLE device to another main device.
 */
public final class BleDevicePresenter extends BasePresenter<BleAutoDeviceView> {
   public final EventQuery requestHelper = new EventQuery(2);
   public final HomgarClient homgarClient;

   public BleDevicePresenter() {
      // The client is created once, with the token read when the presenter is constructed.
      this.homgarClient = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
   }

   /**
    * The bean's addr decides the path: the main device uses setDevice and the mid, and any other
    * addr uses setSubDevice and sid plus mid. The view must be attached when this runs, or the
    * checkNotNull below throws.
    */
   public final void setDeviceName(BleAutoDeviceBean bean, String name) {
      try {
         Intrinsics.checkNotNullParameter(bean, "bean");
         Intrinsics.checkNotNullParameter(name, "name");
         BleAutoDeviceView bleView = (BleAutoDeviceView)this.view;
         if (bleView != null) {
            bleView.setLoading(false);
         }

         // Holds the raw request first, then the same request after configuration() has wrapped
         // it.
         Observable observable;
         // addr 0 is the main device itself, any other addr a sub device
         if (bean.getAddr() == 0) {
            ShapeLambda shapeLambda = new ShapeLambda(2);
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("mid", bean.getMid());
            deviceJson.put("name", name);
            RequestBody.Companion deviceCompanion = RequestBody.Companion;
            String deviceBody = deviceJson.toString();
            Intrinsics.checkNotNullExpressionValue(deviceBody, "jsonObject.toString()");
            // The main-device body carries only mid and name.
            observable = this.homgarClient.setDevice(deviceCompanion.create(deviceBody, MediaType.Companion.parse("application/json; charset=utf-8")));
            observable = BaseObservableKt.configuration(observable);
            BleAutoDeviceView deviceView = (BleAutoDeviceView)this.view;
            // Throws if the view is detached before the lifecycle binding is taken, and then
            // nothing is sent.
            Intrinsics.checkNotNull(deviceView);
            ((ObservableSubscribeProxy) observable.as(deviceView.bindToLifecycle())).subscribe(new DeviceCallback(this, bean, name, shapeLambda, 0), new DeviceRenameErrorConsumer(this, bean, name, 2));
         } else {
            JSONObject subDeviceJson = new JSONObject();
            // A sub device is addressed by its own sid together with the parent mid.
            subDeviceJson.put("sid", bean.getSubDeviceSid());
            subDeviceJson.put("mid", bean.getMid());
            subDeviceJson.put("name", name);
            RequestBody.Companion subDeviceCompanion = RequestBody.Companion;
            String subDeviceBody = subDeviceJson.toString();
            Intrinsics.checkNotNullExpressionValue(subDeviceBody, "jsonObject.toString()");
            observable = this.homgarClient.setSubDevice(subDeviceCompanion.create(subDeviceBody, MediaType.Companion.parse("application/json; charset=utf-8")));
            observable = BaseObservableKt.configuration(observable);
            BleAutoDeviceView subDeviceView = (BleAutoDeviceView)this.view;
            Intrinsics.checkNotNull(subDeviceView);
            ((ObservableSubscribeProxy) observable.as(subDeviceView.bindToLifecycle())).subscribe(new SubDeviceRenameConsumer(this, bean, name, 0), new SubDeviceState(this, bean, name, 0));
         }
      } catch (Throwable thrown) {
         // Any throwable, including a JSONException from put, leaves this method as is and is not
         // wrapped.
         throw rethrow(thrown);
      }

   }

   /**
    * The body holds the device's addr, its current mid and the targetMid to move it under. A
    * JSONException from put is declared here rather than hidden. The view must be attached.
    */
   public final void changeBleConnection(int addr, String deviceMid, String targetMid) throws JSONException {
      Intrinsics.checkNotNullParameter(deviceMid, "deviceMid");
      Intrinsics.checkNotNullParameter(targetMid, "targetMid");
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("addr", addr);
      jsonObject.put("mid", deviceMid);
      jsonObject.put("targetMid", targetMid);
      RequestBody.Companion companion = RequestBody.Companion;
      String body = jsonObject.toString();
      Intrinsics.checkNotNullExpressionValue(body, "jsonObject.toString()");
      Observable observable = this.homgarClient.changeBleDeviceConn(companion.create(body, MediaType.Companion.parse("application/json; charset=utf-8")));
      observable = BaseObservableKt.configuration(observable);
      BleAutoDeviceView bleView = (BleAutoDeviceView)this.view;
      Intrinsics.checkNotNull(bleView);
      ((ObservableSubscribeProxy) observable.as(bleView.bindToLifecycle())).subscribe(new SubDeviceAddConsumer(this, 0), new CallbackDispatcher4(this, 5));
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast is erased at runtime, so the original throwable object is thrown
      // unchanged.
      throw (T) thrown;
   }
}
