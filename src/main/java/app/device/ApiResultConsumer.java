/*
 * Handles the outcome of a SoftUpdatePresenter2 request as an RxJava Consumer. One class serves as
 * both the success and the failure callback, with the branch chosen by the kind given to the
 * constructor. Every branch first hides the owner's loading indicator, then either reports success
 * to the view or turns a Throwable into an error message. The view is read from the owner on each
 * use and null-checked, so a detached view simply receives nothing.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;

import app.device.mvp.LoadingView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class ApiResultConsumer implements Consumer {
   /**
    * Selects the branch in accept: 0 is the error path that hides code 4004, 1 is the success
    * path, and any other value is the error path that shows every ApiException message.
    */
   public final int kind;
   public final SoftUpdatePresenter2 owner;

   @Override
   public final void accept(Object value) {
      LoadingView loadingView;
      // The value's type depends on kind: a Throwable for kind 0 and the default branch, an
      // Optional for kind 1. A mismatched pairing fails at the cast with ClassCastException.
      switch (this.kind) {
         case 0:
            SoftUpdatePresenter2 failedPresenter = this.owner;
            Throwable error = (Throwable)value;
            Intrinsics.checkNotNullParameter(failedPresenter, "this$0");
            loadingView = (LoadingView)failedPresenter.view;
            if (loadingView != null) {
               loadingView.hideLoading();
            }

            if (error instanceof ApiException) {
               // code 4004 is not shown to the user
               if (((ApiException)error).getCode() != 4004) {
                  LoadingView apiErrorView = (LoadingView)failedPresenter.view;
                  if (apiErrorView != null) {
                     apiErrorView.showError(((ApiException)error).getDisplayMessage());
                  }
               }
            } else {
               // Errors other than ApiException carry no user-facing text, so they are logged
               // under the presenter's tag and the view gets the generic unknown-error string
               // instead.
               MiscUtils.logThrowable(error, Logger.instance, failedPresenter.tag);
               LoadingView unknownErrorView = (LoadingView)failedPresenter.view;
               if (unknownErrorView != null) {
                  TextManager.TextLookup lookup = TextManager.lookup;
                  StringKey key = StringKey.UNKNOWN_ERROR;
                  // getClass() throws NullPointerException if TextManager.lookup is null, even
                  // though getText is then called statically.
                  lookup.getClass();
                  unknownErrorView.showError(TextManager.TextLookup.getText(key));
               }
            }
            break;
         case 1:
            SoftUpdatePresenter2 successPresenter = this.owner;
            Optional optional = (Optional)value;
            Intrinsics.checkNotNullParameter(successPresenter, "this$0");
            loadingView = (LoadingView)successPresenter.view;
            if (loadingView != null) {
               loadingView.hideLoading();
            }

            LoadingView successView = (LoadingView)successPresenter.view;
            if (successView != null) {
               successView.onSuccess();
            }
            break;
         default:
            SoftUpdatePresenter2 presenter = this.owner;
            Throwable throwable = (Throwable)value;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            loadingView = (LoadingView)presenter.view;
            if (loadingView != null) {
               loadingView.hideLoading();
            }

            // Unlike kind 0, no code is filtered here, so an ApiException with code 4004 still
            // reaches showError.
            if (throwable instanceof ApiException) {
               LoadingView apiErrorView = (LoadingView)presenter.view;
               if (apiErrorView != null) {
                  apiErrorView.showError(((ApiException)throwable).getDisplayMessage());
               }
            } else {
               MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag);
               LoadingView unknownErrorView = (LoadingView)presenter.view;
               if (unknownErrorView != null) {
                  TextManager.TextLookup lookup = TextManager.lookup;
                  StringKey key = StringKey.UNKNOWN_ERROR;
                  lookup.getClass();
                  unknownErrorView.showError(TextManager.TextLookup.getText(key));
               }
            }
      }

   }

   public ApiResultConsumer(SoftUpdatePresenter2 owner, int kind) {
      super();
      this.kind = kind;
      this.owner = owner;
   }
}
