/*
 * Callback for a subscription made by an account-verify presenter, with the branch picked by the
 * kind field. On success it unwraps the email response and shows its address on the presenter's
 * view. On failure it hides the loading indicator and shows an error, using the API's display
 * message when there is one and a localized unknown-error text otherwise.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.EmailResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;

import app.base.BasePresenter;
import app.base.BaseView;
import app.device.mvp.RetrieveVerifyCodeView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

// Kind 0 handles the email response, any other kind handles the request error
public final class EmailResponseConsumer implements Consumer {
   public final int kind;
   public final AccountVerifyPresenter owner;

   public EmailResponseConsumer(AccountVerifyPresenter owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void accept(Object value) {
      switch(this.kind) {
      case 0: {
         BasePresenter presenter = this.owner;
         Optional optional = (Optional)value;
         // The view is read from the presenter when the result arrives, so if the view has been
         // detached by then it is null and nothing is shown.
         Intrinsics.checkNotNullParameter(presenter, "this$0");
         EmailResponse emailResponse = (EmailResponse)optional.get();
         RetrieveVerifyCodeView view = (RetrieveVerifyCodeView)presenter.view;
         if (view != null) {
            view.showEmail(emailResponse.getEmail());
         }

         return;
      }
      default: {
         BasePresenter presenter = this.owner;
         Throwable e = (Throwable)value;
         Intrinsics.checkNotNullParameter(presenter, "this$0");
         BaseView view = (RetrieveVerifyCodeView)presenter.view;
         if (view != null) {
            view.hideLoading();
         }

         // An ApiException carries a message meant for display. Any other throwable is logged
         // under the presenter's tag and replaced with generic text, so in this branch raw
         // exception details never reach the screen.
         if (e instanceof ApiException) {
            view = (RetrieveVerifyCodeView)presenter.view;
            if (view != null) {
               view.showError(((ApiException)e).getDisplayMessage());
            }
         } else {
            MiscUtils.logThrowable(e, Logger.instance, presenter.tag);
            // The view is read again rather than reusing the earlier reference, because
            // hideLoading may run before this point.
            view = (RetrieveVerifyCodeView)presenter.view;
            if (view != null) {
               TextManager.TextLookup lookup = TextManager.lookup;
               StringKey key = StringKey.UNKNOWN_ERROR;
               lookup.getClass();

               view.showError(TextManager.TextLookup.getText(key));
            }
         }

         return;
      }
      }
   }
}
