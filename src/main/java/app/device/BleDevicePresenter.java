/*
 * Sends BLE device edits to the HomGar HTTP API and feeds add-device results back into local state
 * and the bound BleAutoDeviceView. Each request builds a JSON body, posts it through homgarClient,
 * applies BaseObservableKt.configuration and subscribes through the view's lifecycle binding.
 * Success and failure go to separate consumer objects that receive this presenter. Because each
 * subscription dereferences the view with checkNotNull, setDeviceName and changeBleConnection need
 * an attached view. The onAdd methods take results obtained elsewhere and either delegate to
 * AddDeviceCallback or update Business, LocalDataStore and the home screen directly.
 */
package app.device;

import app.capture.EventQuery;
import app.device.mvp.BleAutoDeviceView;
import app.dispatch2.PresenterConsumer;
import app.async.DeferredTask;
import app.device.callback.DeviceHomeDispatcher;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.BleAutoDeviceBean;
import com.lorrotor.homgar.api.http.response.AddBleSubDeviceResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import app.data.store.LocalDataStore;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.BasePresenter;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class BleDevicePresenter extends BasePresenter<BleAutoDeviceView> {
   public final EventQuery requestHelper = new EventQuery(2);
   public final HomgarClient homgarClient;

   public BleDevicePresenter() {
      // The token is read once, when the presenter is built, and every request from this instance
      // reuses the resulting client.
      this.homgarClient = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
   }

   public final void setDeviceName(BleAutoDeviceBean bean, String name) {
      // JSONObject.put declares JSONException, so the catch passes any throwable through rethrow
      // and this method needs no throws clause.
      try {
         Intrinsics.checkNotNullParameter(bean, "bean");
         Intrinsics.checkNotNullParameter(name, "name");
         BleAutoDeviceView bleView = this.view;
         if (bleView != null) {
            // Only the rename path shows a loading indicator; changeBleConnection does not.
            bleView.showLoading();
         }

         Observable observable;
         // addr 0 is the main device itself, any other addr a sub device
         if (bean.getAddr() == 0) {
            DeviceHomeDispatcher shapeLambda = new DeviceHomeDispatcher(2);
            // For a main device the body is {"mid": mid, "name": name}, while the sub-device
            // branch below sends the same fields plus "sid".
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("mid", bean.getMid());
            deviceJson.put("name", name);
            RequestBody.Companion deviceCompanion = RequestBody.Companion;
            String deviceBody = deviceJson.toString();
            Intrinsics.checkNotNullExpressionValue(deviceBody, "jsonObject.toString()");
            observable = this.homgarClient.setDevice(deviceCompanion.create(deviceBody, MediaType.Companion.parse("application/json; charset=utf-8")));
            observable = BaseObservableKt.configuration(observable);
            BleAutoDeviceView deviceView = this.view;
            // Unlike the null-checked showLoading above, this throws if no view is attached,
            // because the subscription needs the view's lifecycle binding.
            Intrinsics.checkNotNull(deviceView);
            ((ObservableSubscribeProxy) observable.as(deviceView.bindToLifecycle())).subscribe(new DeviceUpdateHandler(this, bean, name, shapeLambda, 0), new DeferredTask(this, bean, name, 2));
         } else {
            JSONObject subDeviceJson = new JSONObject();
            subDeviceJson.put("sid", bean.getSubDeviceSid());
            subDeviceJson.put("mid", bean.getMid());
            subDeviceJson.put("name", name);
            RequestBody.Companion subDeviceCompanion = RequestBody.Companion;
            String subDeviceBody = subDeviceJson.toString();
            Intrinsics.checkNotNullExpressionValue(subDeviceBody, "jsonObject.toString()");
            observable = this.homgarClient.setSubDevice(subDeviceCompanion.create(subDeviceBody, MediaType.Companion.parse("application/json; charset=utf-8")));
            observable = BaseObservableKt.configuration(observable);
            BleAutoDeviceView subDeviceView = this.view;
            Intrinsics.checkNotNull(subDeviceView);
            ((ObservableSubscribeProxy) observable.as(subDeviceView.bindToLifecycle())).subscribe(new DeviceCallback(this, bean, name, 0), new DeviceEditResultConsumer(this, bean, name, 0));
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   /**
    * Posts {"addr", "mid", "targetMid"} to changeBleDeviceConn. Unlike setDeviceName, it lets
    * JSONException escape and shows no loading indicator.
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
      BleAutoDeviceView bleView = this.view;
      Intrinsics.checkNotNull(bleView);
      ((ObservableSubscribeProxy) observable.as(bleView.bindToLifecycle())).subscribe(new SubDeviceAddConsumer(this, 0), new PresenterConsumer(this, 5));
   }

   /** The client under the name the add screen reads. */
   public final HomgarClient getApi() {
      return homgarClient;
   }

   /** A BLE main device was added: stored like every add-device answer, then the row is bound. */
   public final void onAddMainDeviceSuccess(Optional optional, BleAutoDeviceBean bean) {
      new AddDeviceCallback(this, bean, 0).accept(optional);
   }

   /**
    * Main-device and sub-device failures share the same AddDeviceCallback kind 1 handling.
    */
   public final void onAddMainDeviceError(Throwable error, BleAutoDeviceBean bean) {
      new AddDeviceCallback(this, bean, 1).accept(error);
   }

   public final void onAddSubDeviceError(Throwable error, BleAutoDeviceBean bean) {
      new AddDeviceCallback(this, bean, 1).accept(error);
   }

   /**
    * A BLE sub-device was added: it joins its main device, the home screen reloads, and the row
    * takes its mid and addr.
    */
   public final void onAddSubDeviceSuccess(Optional optional, BleAutoDeviceBean bean) {
      SubDevice device = ((AddBleSubDeviceResponse) optional.get()).getDevice();
      // The sub-device is marked enabled before it is attached, so the device saved through
      // Business and LocalDataStore has enabled set to 1.
      device.setEnabled(1);
      // A null mid becomes an empty string, which is then used both to look up the main device and
      // as the mid written to the bean.
      String mid = device.getMid() == null ? "" : device.getMid();
      MainDevice mainDevice = Business.INSTANCE.getMainDevice(mid);
      // If no main device matches, nothing is stored, but the home refresh and the view callback
      // below still run.
      if (mainDevice != null) {
         mainDevice.setSubDevice(device);
         Business.INSTANCE.updateMainDevice(mainDevice);
         LocalDataStore.INSTANCE.saveDevice(mainDevice);
      }
      EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
      // Posts an UPDATE_HOME message addressed to HomeFragment.
      ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
      bean.setMid(mid);
      bean.setAddr(device.getAddr());
      BleAutoDeviceView view = this.view;
      if (view != null) {
         view.onDeviceAdded(bean);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is erased, so the cast is unchecked and the original throwable propagates unchanged. The
      // declared RuntimeException return lets callers write throw rethrow(x) as a statement that
      // ends the method.
      throw (T) thrown;
   }
}
