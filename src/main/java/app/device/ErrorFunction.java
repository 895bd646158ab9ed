/*
 * Turns a failed DeviceStylePresenter request into view feedback as a Kotlin Function1. It hides
 * loading, then shows an ApiException's display message, or logs any other throwable and shows the
 * generic unknown-error text. Each step re-reads and null-checks the owner's ParamView, so a
 * detached view gets nothing.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;

import app.device.mvp.ParamView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ErrorFunction extends Lambda implements Function1 {
   public final DeviceStylePresenter owner;

   @Override
   public final Object invoke(Object value) {
      Throwable error = (Throwable)value;
      // A null argument throws here, before the view is touched.
      Intrinsics.checkNotNullParameter(error, "it");
      ParamView loadingView = (ParamView)this.owner.view;
      if (loadingView != null) {
         loadingView.hideLoading();
      }

      if (error instanceof ApiException) {
         ParamView apiErrorView = (ParamView)this.owner.view;
         if (apiErrorView != null) {
            apiErrorView.showError(((ApiException)error).getDisplayMessage());
         }
      } else {
         MiscUtils.logThrowable(error, Logger.instance, this.owner.tag);
         ParamView unknownErrorView = (ParamView)this.owner.view;
         if (unknownErrorView != null) {
            TextManager.TextLookup lookup = TextManager.lookup;
            StringKey key = StringKey.UNKNOWN_ERROR;
            lookup.getClass();
            unknownErrorView.showError(TextManager.TextLookup.getText(key));
         }
      }

      // Unit is the required return value of a Kotlin function that has no result.
      return Unit.INSTANCE;
   }

   public ErrorFunction(DeviceStylePresenter owner) {
      // The 1 passed to Lambda is the function's arity, matching Function1.
      super(1);
      this.owner = owner;
   }
}
