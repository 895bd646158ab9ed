/*
 * Sends sub-device commands to the server for one screen. cancelSearchSubDevice posts a main
 * device's deviceName and productKey to stop a search. resetParam zeroes a sub device's
 * calibration or warning values, chosen by its model, and posts the new param string when the
 * branch reports a change. updateDevice hands a main device to a DeviceHomeDispatcher. Requests
 * are JSON bodies sent through one HomgarClient, and the view is shared state: it gets loading and
 * failure callbacks and must be attached when a request subscribes.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.ControllerPortParam;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.PumpParam;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.bean.WarningBean;
import com.lorrotor.homgar.constant.ProductModel;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import app.device.callback.DeviceHomeDispatcher;
import app.base.BasePresenter;
import app.base.BaseView;
import app.device.mvp.AddSubDeviceView;
import app.dispatch2.DispatchingCallback;
import app.dispatch2.SuccessConsumer;
import app.handler.ErrorHandler;
import app.text.Logger;
import kotlin.jvm.internal.Intrinsics;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

public final class AddSubDevicePresenter extends BasePresenter<AddSubDeviceView> {
   /**
    * Built once from the session token read at construction; every request in this class goes
    * through it.
    */
   public final HomgarClient client;
   /**
    * Receives the devices passed to updateDevice.
    */
   public final DeviceHomeDispatcher updater;

   public AddSubDevicePresenter() {
      this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
      this.updater = new DeviceHomeDispatcher(2);
   }

   public final Disposable cancelSearchSubDevice(String MID, String iotId) {
      try {
         Intrinsics.checkNotNullParameter(MID, "MID");
         Intrinsics.checkNotNullParameter(iotId, "iotId");
         // A null view only skips the loading indicator here; the subscribe step further down
         // still needs a view.
         BaseView loadingView = this.view;
         if (loadingView != null) {
            loadingView.showLoading();
         }

         MainDevice mainDevice = Business.INSTANCE.getMainDevice(MID);
         JSONObject jsonObject = new JSONObject();
         // With org.json a null value removes the key, so an unknown MID yields a body without
         // deviceName and productKey.
         jsonObject.put("deviceName", mainDevice != null ? mainDevice.getDeviceName() : null);
         jsonObject.put("productKey", mainDevice != null ? mainDevice.getProductKey() : null);
         RequestBody.Companion companion = RequestBody.Companion;
         MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
         String json = jsonObject.toString();
         Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
         RequestBody body = companion.create(mediaType, json);
         Observable observable = BaseObservableKt.configuration(this.client.cancelSearchSubDevice(body));
         BaseView currentView = this.view;
         // Throws if no view is attached; the catch below passes that exception on unchanged.
         Intrinsics.checkNotNull(currentView);
         return ((ObservableSubscribeProxy)observable.as(currentView.bindToLifecycle())).subscribe(new ErrorHandler(this, 3), new DispatchingCallback(this, 12));
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Clears the sub device's calibration values; the request is only sent when something changed
   public final void resetParam(int did, String mid, String iotId) {
      try {
         Intrinsics.checkNotNullParameter(iotId, "iotId");
         // A sub device unknown for mid and did ends the method silently, with no request and no
         // view callback.
         SubDevice subDevice = Business.INSTANCE.getSubDevice(mid, did);
         if (subDevice != null) {
            // param starts as the stored value and is re-read after a branch edits the sub device,
            // so the request carries the updated string.
            String param = subDevice.getParam();
            int pcode = subDevice.getPcode();
            int controllerPcode = ProductModel.CONTROLLER.getPCode();
            // changed starts true and the weather sensor branch never lowers it, so that model
            // always sends a request, even when nothing needed clearing.
            boolean changed = true;
            if (pcode == controllerPcode) {
               // A port string that yields no ControllerPortParam falls back to a new instance.
               ControllerPortParam portParam = ControllerPortParam.Companion.getPortParam(subDevice.getPortParamByPort(1));
               if (portParam == null) {
                  portParam = new ControllerPortParam();
               }

               // Example: pressureFactor 3 and correctionFactor 0 give changed true, so both
               // become 0, port 1 is rewritten and param re-read; both already 0 gives false and a
               // failure callback instead of a request.
               changed = portParam.getPressureFactor() != 0 || portParam.getCorrectionFactor() != 0;
               if (changed) {
                  portParam.setCorrectionFactor(0);
                  portParam.setPressureFactor(0);
                  subDevice.setPortParam(portParam.getParamByPort(), 1);
                  param = subDevice.getParam();
               }
            } else if (subDevice.getPcode() == ProductModel.DUAL_CONTROLLER.getPCode()) {
               ControllerPortParam.Companion companion = ControllerPortParam.Companion;
               ControllerPortParam firstPort = companion.getPortParam(subDevice.getPortParamByPort(1));
               if (firstPort == null) {
                  firstPort = new ControllerPortParam();
               }

               ControllerPortParam secondPort = companion.getPortParam(subDevice.getPortParamByPort(2));
               if (secondPort == null) {
                  secondPort = new ControllerPortParam();
               }

               // One nonzero factor on either port is enough; both ports are then cleared and
               // rewritten, even one that was already zero.
               changed = firstPort.getPressureFactor() != 0 || firstPort.getCorrectionFactor() != 0
                     || secondPort.getCorrectionFactor() != 0 || secondPort.getPressureFactor() != 0;
               if (changed) {
                  firstPort.setCorrectionFactor(0);
                  firstPort.setPressureFactor(0);
                  subDevice.setPortParam(firstPort.getParamByPort(), 1);
                  secondPort.setCorrectionFactor(0);
                  secondPort.setPressureFactor(0);
                  subDevice.setPortParam(secondPort.getParamByPort(), 2);
                  param = subDevice.getParam();
               }
            } else if (subDevice.getPcode() == ProductModel.PUMP.getPCode()) {
               // The pump values are parsed from the whole param string but written back as port
               // 1.
               PumpParam pumpParam = PumpParam.Companion.getPumpParam(subDevice.getParam());
               if (pumpParam == null) {
                  pumpParam = new PumpParam();
               }

               changed = pumpParam.getWaterShortageDetection() != 0;
               if (changed) {
                  pumpParam.setWaterShortageDetection(0);
                  subDevice.setPortParam(pumpParam.getParam(), 1);
                  param = subDevice.getParam();
               }
            } else if (subDevice.getPcode() == ProductModel.WEATHER_SENSOR.getPCode()) {
               // Writes a fixed calibration string and turns freeze warning off, keeping the other
               // warning settings parsed from the current warning param.
               subDevice.setWeatherSensorCalibrationParam("00000000");
               String warningParam = subDevice.getWeatherSensorWarningParam();
               WarningBean warningBean = WarningBean.Companion.getWarningBeanByParam(warningParam);
               warningBean.setFreezeOn(false);
               subDevice.setWeatherSensorWarningParam(warningBean.getWarningParam());
               param = subDevice.getParam();
            } else {
               // Models not handled above report failure here with empty strings and again below
               // with mid and did, because changed is false, so the view gets two onResetFailed
               // calls.
               AddSubDeviceView view = this.view;
               if (view != null) {
                  view.onResetFailed("", "");
               }

               changed = false;
            }

            if (!changed) {
               AddSubDeviceView view = this.view;
               if (view != null) {
                  view.onResetFailed(subDevice.getMid(), subDevice.getDid());
               }
            } else {
               Logger.logError(this.tag, "resetParam newParam:" + param);
               JSONObject jsonObject = new JSONObject();
               // sid comes from the stored sub device, while mid is the caller's argument.
               jsonObject.put("sid", subDevice.getSid());
               jsonObject.put("mid", mid);
               jsonObject.put("param", param);
               RequestBody.Companion companion = RequestBody.Companion;
               MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
               String json = jsonObject.toString();
               Intrinsics.checkNotNullExpressionValue(json, "jsonObject.toString()");
               RequestBody body = companion.create(mediaType, json);
               Observable observable = BaseObservableKt.configuration(this.client.setSubDevice(body));
               BaseView currentView = this.view;
               // The sub device was already changed in place above, before any server answer;
               // SubDeviceResultConsumer gets mid, did and that edited object, and no Disposable
               // is returned.
               Intrinsics.checkNotNull(currentView);
               ((ObservableSubscribeProxy)observable.as(currentView.bindToLifecycle())).subscribe(new SubDeviceResultConsumer(this, mid, did, subDevice), new SuccessConsumer(this, 3, subDevice));
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Saves the device through the DeviceHomeDispatcher built in the constructor.
    */
   public final void updateDevice(MainDevice mainDevice) {
      Logger.logError(this.tag, "updateDevice," + mainDevice);
      this.updater.saveDevice(mainDevice);
   }

   // Rethrows a checked exception (such as JSONException) without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so no ClassCastException occurs and the original
      // throwable propagates; the RuntimeException return type lets callers write throw
      // sneakyThrow(...) so the compiler sees the path end.
      throw (T)thrown;
   }
}
