/*
 * Callback used for both results of a SubDeviceUpdatePresenter request, picked by kind. Both paths
 * hide the view's loading state first. Success then calls onSuccess. Failure shows a toast: an API
 * exception's display message, or, after logging, the generic unknown-error text.
 */
package app.device;

import app.device.mvp.DeviceDeleteView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class RequestResultHandler implements Consumer {
   /**
    * 0 selects the success path; every other value selects the error path.
    */
   public final int kind;

   public final SubDeviceUpdatePresenter owner;

   public RequestResultHandler(SubDeviceUpdatePresenter subDeviceDetailPresenter, int kind) {
      this.kind = kind;
      this.owner = subDeviceDetailPresenter;
   }

   @Override
   public final void accept(Object value) {
      switch(this.kind) {
      case 0: {
         SubDeviceUpdatePresenter presenter = this.owner;
         // The Optional payload is cast but never read; only the fact of success matters.
         Optional result = (Optional)value;
         Intrinsics.checkNotNullParameter(presenter, "this$0");
         DeviceDeleteView deleteView = presenter.view;
         if(deleteView != null) {
            deleteView.hideLoading();
         }

         // The view is read and null-checked again before each call, so a view that is gone is
         // skipped silently rather than failing.
         DeviceDeleteView currentView = presenter.view;
         if(currentView != null) {
            currentView.onSuccess();
         }

         return;
      }
      default: {
         SubDeviceUpdatePresenter presenter = this.owner;
         Throwable error = (Throwable)value;
         Intrinsics.checkNotNullParameter(presenter, "this$0");
         DeviceDeleteView deleteView = presenter.view;
         if(deleteView != null) {
            deleteView.hideLoading();
         }

         // Only an ApiException carries a message meant for display; other errors are logged with
         // the presenter's tag and replaced by the localized UNKNOWN_ERROR text.
         if(error instanceof ApiException) {
            DeviceDeleteView currentView = presenter.view;
            if(currentView != null) {
               currentView.showToast(((ApiException)error).getDisplayMessage());
            }
         } else {
            MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
            DeviceDeleteView currentView = presenter.view;
            if(currentView != null) {
               TextManager.TextLookup lookup = TextManager.lookup;
               StringKey key = StringKey.UNKNOWN_ERROR;
               lookup.getClass();
               currentView.showToast(TextManager.TextLookup.getText(key));
            }
         }

         return;
      }
      }
   }
}
