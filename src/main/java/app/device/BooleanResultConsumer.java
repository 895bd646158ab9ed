/*
 * Serves as both the success and the failure callback for an AppSettingsPresenter request, picked
 * by kind. Kind 0 reports a saved result to the view. Any other kind hides loading and shows
 * either the ApiException's own text or, for other throwables, the generic unknown-error string
 * after logging them. Each view access is null-checked, so nothing happens once the view is gone.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;

import app.device.mvp.AppSettingsView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class BooleanResultConsumer implements Consumer {
   public final int kind;
   public final AppSettingsPresenter owner;

   @Override
   public final void accept(Object value) {
      AppSettingsPresenter presenter;
      AppSettingsView settingsView;
      switch (this.kind) {
         // The success path calls only onSaved and does not hide the loading indicator itself.
         case 0:
            presenter = this.owner;
            Boolean result = (Boolean)value;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            settingsView = (AppSettingsView)presenter.view;
            if (settingsView != null) {
               settingsView.onSaved();
            }
            break;
         default:
            AppSettingsPresenter failedPresenter = this.owner;
            Throwable error = (Throwable)value;
            Intrinsics.checkNotNullParameter(failedPresenter, "this$0");
            settingsView = (AppSettingsView)failedPresenter.view;
            if (settingsView != null) {
               settingsView.hideLoading();
            }

            // Every ApiException code is shown here; no code is filtered out.
            if (error instanceof ApiException) {
               settingsView = (AppSettingsView)failedPresenter.view;
               if (settingsView != null) {
                  settingsView.showError(((ApiException)error).getDisplayMessage());
               }
            } else {
               MiscUtils.logThrowable(error, Logger.instance, failedPresenter.tag);
               settingsView = (AppSettingsView)failedPresenter.view;
               if (settingsView != null) {
                  TextManager.TextLookup lookup = TextManager.lookup;
                  StringKey key = StringKey.UNKNOWN_ERROR;
                  // Throws NullPointerException if TextManager.lookup is null, before the static
                  // getText call.
                  lookup.getClass();
                  settingsView.showError(TextManager.TextLookup.getText(key));
               }
            }
      }

   }

   public BooleanResultConsumer(AppSettingsPresenter owner, int kind) {
      super();
      this.kind = kind;
      this.owner = owner;
   }
}
