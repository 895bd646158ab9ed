/*
 * Handles the result of a SubDeviceUpdatePresenter request: caseId 0 treats the value as an error,
 * and any other id treats it as an Optional holding an AddDeviceConfigBean. Both paths dismiss
 * loading first. The bean then goes to the view's onDeleteConfig, and an error becomes a message.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;

import app.device.mvp.DeviceDeleteView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;

public final class AddDeviceConfigConsumer implements Consumer {
   /**
    * 0 selects the error path. Every other value selects the success path, so a wrong id makes the
    * casts in accept fail.
    */
   public final int caseId;
   public final SubDeviceUpdatePresenter owner;

   public AddDeviceConfigConsumer(SubDeviceUpdatePresenter owner, int caseId) {
      this.caseId = caseId;
      this.owner = owner;
   }

   @Override
   public final void accept(Object value) {
      switch(this.caseId) {
      case 0: {
         SubDeviceUpdatePresenter presenter = this.owner;
         Throwable error = (Throwable)value;
         DeviceDeleteView view = presenter.view;
         if (view != null) {
            view.dismissLoading();
         }

         // Server errors show their own display message. Any other throwable is logged under the
         // presenter's tag, and the view gets the generic unknown-error text.
         if (error instanceof ApiException) {
            DeviceDeleteView errorView = presenter.view;
            if (errorView != null) {
               errorView.showError(((ApiException)error).getDisplayMessage());
            }
         } else {
            MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
            DeviceDeleteView errorView = presenter.view;
            if (errorView != null) {
               StringKey key = StringKey.UNKNOWN_ERROR;
               errorView.showError(TextManager.TextLookup.getText(key));
            }
         }

         return;
      }
      default: {
         SubDeviceUpdatePresenter presenter = this.owner;
         Optional optional = (Optional)value;
         DeviceDeleteView view = presenter.view;
         if (view != null) {
            view.dismissLoading();
         }

         AddDeviceConfigBean bean = (AddDeviceConfigBean)optional.get();
         DeviceDeleteView resultView = presenter.view;
         if (resultView != null) {
            resultView.onDeleteConfig(bean);
         }

         return;
      }
      }
   }
}
