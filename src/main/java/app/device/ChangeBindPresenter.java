/*
 * Holds a HomgarClient and forwards the outcome of a password check to shared handlers: a response
 * goes to PresenterResponseHandler and an error to RequestResultCallback, each built fresh per
 * call with this presenter.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;

import app.base.BasePresenter;
import contract.ChangeBindView;

public final class ChangeBindPresenter extends BasePresenter<ChangeBindView> {
   public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());

   public ChangeBindPresenter() {
   }

   /** ChangeBindFragment's password check: success is PresenterResponseHandler kind 11, failure RequestResultCallback kind 17. */
   public final void onVerifyPasswordSuccess(Object response) { new app.dispatch2.PresenterResponseHandler(this, 11).accept(response); }

   /**
    * accept may throw a checked exception, which this method declares rather than wraps.
    */
   public final void onVerifyPasswordError(Throwable error) throws Exception { new app.dispatch2.RequestResultCallback(this, 17).accept(error); }
}
