/*
 * Finishes AccountVerifyPresenter's verify-code request on its RetrieveVerifyCodeView. It reads
 * the presenter's view at call time and skips each call when the view is gone.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;

import app.device.mvp.RetrieveVerifyCodeView;
import app.dialog.MiscUtils;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

// Kind 0 handles the request error, any other kind handles the successful verification
public final class VerifyCodeResultConsumer implements Consumer {
   public final int kind;
   public final AccountVerifyPresenter owner;

   public VerifyCodeResultConsumer(AccountVerifyPresenter owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void accept(Object value) {
      switch(this.kind) {
      case 0: {
         AccountVerifyPresenter presenter = this.owner;
         Throwable e = (Throwable)value;
         Intrinsics.checkNotNullParameter(presenter, "this$0");
         // The failure path calls onRequestFailed but not hideLoading, so any loading on screen is
         // left for that callback to clear.
         RetrieveVerifyCodeView view = presenter.view;
         if (view != null) {
            view.onRequestFailed();
         }

         // An ApiException goes to EventMsgFactory.reportApiException, and any other throwable is
         // logged through MiscUtils under the presenter's tag.
         if (e instanceof ApiException) {
            EventMsgFactory.reportApiException((ApiException)e, Logger.instance, presenter.tag);
         } else {
            MiscUtils.logThrowable(e, Logger.instance, presenter.tag);
         }
         break;
      }
      default: {
         AccountVerifyPresenter presenter = this.owner;
         Intrinsics.checkNotNullParameter(presenter, "this$0");
         // Loading is hidden before onCodeVerified, so the view no longer shows it when it moves
         // on.
         RetrieveVerifyCodeView loadingView = presenter.view;
         if (loadingView != null) {
            loadingView.hideLoading();
         }

         RetrieveVerifyCodeView view = presenter.view;
         if (view != null) {
            view.onCodeVerified();
         }
      }
      }

   }
}
