/*
 * Error consumer for HomeTabPresenter requests, chosen by kind: loadLocalHomes uses kind 0 and
 * acceptAgreement uses kind 1. Every path reads the presenter's view again and skips the call when
 * it is null.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;

import app.device.mvp.HomeView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

// Kind 0 reports a failed load, any other kind shows the request error
public final class HomeErrorConsumer implements Consumer {
   public final int kind;
   public final HomeTabPresenter owner;

   public HomeErrorConsumer(HomeTabPresenter owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void accept(Object value) {
      switch(this.kind) {
      case 0: {
         HomeTabPresenter presenter = this.owner;
         Throwable e = (Throwable)value;
         Intrinsics.checkNotNullParameter(presenter, "this$0");
         HomeView view = presenter.view;
         if (view != null) {
            // A failed load is reported to the view before logging, and the throwable is logged
            // whatever its class.
            view.onLoadFailed();
         }

         MiscUtils.logThrowable(e, Logger.instance, presenter.tag);
         break;
      }
      default: {
         HomeTabPresenter presenter = this.owner;
         Throwable e = (Throwable)value;
         Intrinsics.checkNotNullParameter(presenter, "this$0");
         // Server errors show their own display text without being logged; other throwables are
         // logged and shown as the localized unknown-error text.
         if (e instanceof ApiException) {
            HomeView view = presenter.view;
            if (view != null) {
               view.showError(((ApiException)e).getDisplayMessage());
            }
         } else {
            MiscUtils.logThrowable(e, Logger.instance, presenter.tag);
            HomeView view = presenter.view;
            if (view != null) {
               TextManager.TextLookup lookup = TextManager.lookup;
               StringKey key = StringKey.UNKNOWN_ERROR;
               lookup.getClass();
               view.showError(TextManager.TextLookup.getText(key));
            }
         }
      }
      }

   }
}
