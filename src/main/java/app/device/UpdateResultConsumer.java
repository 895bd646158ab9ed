/*
 * Handles upgrade-status results and errors for UpgradePresenter, with the type fixed at
 * construction choosing the branch: 0 for the success result, any other value for an error. Both
 * branches hide the loading indicator first. They then either pass the result code and progress to
 * the view or show an error message.
 */
package app.device;

import app.device.mvp.DeviceSettingsView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.SoftUpdateResultResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import app.base.BaseView;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateResultConsumer implements Consumer {
   public final int type;
   public final UpgradePresenter presenter;

   public UpdateResultConsumer(UpgradePresenter presenter, int type) {
      this.type = type;
      this.presenter = presenter;
   }

   @Override
   public final void accept(Object o) {
      switch (this.type) {
         case 0: {
            UpgradePresenter presenter = this.presenter;
            Optional response = (Optional) o;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            BaseView loadingView = presenter.view;
            if (loadingView != null) {
               loadingView.hideLoading();
            }

            // getIncludeNull may yield null. For example, an empty response leads to
            // showUpgradeProgress(null, null).
            SoftUpdateResultResponse result = (SoftUpdateResultResponse) response.getIncludeNull();
            DeviceSettingsView view = presenter.view;
            if (view != null) {
               // The result is boxed so that null can stand for a missing response alongside a
               // null progress.
               view.showUpgradeProgress(result != null ? Integer.valueOf(result.getResult()) : null,
                       result != null ? result.getProgress() : null);
            }

            return;
         }
         default: {
            UpgradePresenter presenter = this.presenter;
            Throwable error = (Throwable) o;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            BaseView loadingView = presenter.view;
            if (loadingView != null) {
               loadingView.hideLoading();
            }

            // An ApiException shows its own display message. Any other throwable is logged in full
            // and shown as the generic unknown-error text.
            if (error instanceof ApiException) {
               BaseView view = presenter.view;
               if (view != null) {
                  view.showError(((ApiException) error).getDisplayMessage());
               }
            } else {
               MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
               BaseView view = presenter.view;
               if (view != null) {
                  view.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
               }
            }

            return;
         }
      }
   }
}
