/*
 * Lets a device background screen change a main device's style on the server (setDeviceStyle) and
 * upload a local image whose url goes back to the screen (uploadFile). Both methods share the view
 * and the client. The client is built once, in the constructor, from the token held at that
 * moment. Each method shows loading first. Each then requires an attached view, because the view
 * is null-checked with a throw before the request is subscribed or the upload starts.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.MainDeviceStyle;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.base.BasePresenter;
import app.base.BaseView;
import app.device.mvp.BackgroundPickListener;
import app.dialog.MiscUtils;
import app.dispatch2.PresenterConsumer;
import app.capture.EventQuery;
import app.ui2.DeviceUpdateHandler;
import app.text.Logger;
import app.text.OssUploadHelper;
import text.StringKey;
import app.text.TextManager;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;

public final class DeviceBackgroundPresenter extends BasePresenter<BackgroundPickListener> {
   /**
    * Created once per presenter, using whatever token Business holds at construction time.
    */
   public final HomgarClient client;
   public final EventQuery policy;

   public DeviceBackgroundPresenter() {
      this.policy = new EventQuery(6);
      this.client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
   }

   /**
    * Sends {mid, style} as JSON to setDevice. Success goes to DeviceUpdateHandler and errors to
    * PresenterConsumer. mainDevice must be non-null, since getMid() is called on it.
    */
   public final void setDeviceStyle(String style, MainDevice mainDevice, String toFormalFileIds) {
      Intrinsics.checkNotNullParameter(style, "style");
      Intrinsics.checkNotNullParameter(toFormalFileIds, "toFormalFileIds");
      // Logs the method name at error level as a trace entry; no error has happened at this point.
      Logger.logError(this.tag, "setDeviceStyle");
      BackgroundPickListener view = this.view;
      // A detached view only skips the spinner here, but the checkNotNull further down still
      // throws in that case.
      if (view != null) {
         view.showLoading();
      }

      MainDeviceStyle mainDeviceStyle = new MainDeviceStyle(mainDevice.getMid(), style);
      RequestBody.Companion companion = RequestBody.Companion;
      // Declaring JSON with UTF-8 matches the Gson string built next, which becomes the request
      // body.
      MediaType mediaType = MediaType.Companion.parse("application/json; charset=utf-8");
      String json = (new Gson()).toJson(mainDeviceStyle);
      Intrinsics.checkNotNullExpressionValue(json, "Gson().toJson(mainDeviceStyle)");
      RequestBody body = companion.create(mediaType, json);
      Observable observable = BaseObservableKt.configuration(this.client.setDevice(body));
      BaseView currentView = this.view;
      // The view must still be attached here. Piping the observable through the view's
      // bindToLifecycle ties the subscription to that screen. DeviceUpdateHandler receives the
      // presenter, device and style, so success can be applied to the local device.
      // PresenterConsumer with kind 26 handles errors.
      Intrinsics.checkNotNull(currentView);
      ((ObservableSubscribeProxy)observable.as(currentView.bindToLifecycle())).subscribe(new DeviceUpdateHandler(this, mainDevice, style, 8), new PresenterConsumer(this, 26));
   }

   public final void uploadFile(String path) {
      Intrinsics.checkNotNullParameter(path, "path");
      Logger.logError(this.tag, "uploadFile");
      BackgroundPickListener view = this.view;
      if (view != null) {
         view.showLoading();
      }

      BaseView uploadView = this.view;
      // Throws if the screen detached before the upload starts, because OssUploadHelper needs a
      // non-null view.
      Intrinsics.checkNotNull(uploadView);

      // Called with the uploaded file's url
      final class UploadSuccess extends Lambda implements Function1 {
         /**
          * super(1) gives the Kotlin Lambda an arity of one, matching Function1.
          */
         UploadSuccess() {
            super(1);
         }

         /**
          * This is the untyped Function1 entry point. It casts the argument to String, forwards it
          * to the typed overload and returns Unit, as a Kotlin function must.
          */
         @Override
         public Object invoke(Object url) {
            invoke((String)url);
            return Unit.INSTANCE;
         }

         public final void invoke(String url) {
            Intrinsics.checkNotNullParameter(url, "url");
            BackgroundPickListener view = DeviceBackgroundPresenter.this.view;
            if (view != null) {
               view.onUploadSuccess(url);
            }

            // The field is read again rather than reusing the earlier local, so the null check is
            // made against the view as it is after onUploadSuccess has run.
            view = DeviceBackgroundPresenter.this.view;
            if (view != null) {
               view.hideLoading();
            }

         }
      }

      // Called with the error of a failed upload
      final class UploadFailure extends Lambda implements Function1 {
         UploadFailure() {
            super(1);
         }

         @Override
         public Object invoke(Object error) {
            invoke((Throwable)error);
            return Unit.INSTANCE;
         }

         public final void invoke(Throwable e) {
            // Loading is hidden before the error is shown, so the spinner ends on either branch.
            Intrinsics.checkNotNullParameter(e, "it");
            BackgroundPickListener view = DeviceBackgroundPresenter.this.view;
            if (view != null) {
               view.hideLoading();
            }

            // An ApiException carries a message meant for display. Any other throwable is logged
            // with its stack and replaced by the generic unknown-error text.
            if (e instanceof ApiException) {
               view = DeviceBackgroundPresenter.this.view;
               if (view != null) {
                  view.showError(((ApiException)e).getDisplayMessage());
               }
            } else {
               MiscUtils.logThrowable(e, Logger.instance, DeviceBackgroundPresenter.this.tag);
               view = DeviceBackgroundPresenter.this.view;
               if (view != null) {
                  view.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
               }
            }

         }
      }

      // Success and failure arrive through the two Function1 objects. Only one of them hides the
      // loading indicator for a given outcome.
      OssUploadHelper.uploadJpg(uploadView, "011", path, new UploadSuccess(), new UploadFailure());
   }
}
