/*
 * Handles a failed RxJava request for AppSettingsPresenter. Kind 0 hides the loading indicator and
 * shows an error message in the presenter's view. Any other kind asks the view to offer a retry.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;

import app.device.mvp.ErrorView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;

public final class ErrorConsumer implements Consumer {
    public final AppSettingsPresenter owner;

    public ErrorConsumer(AppSettingsPresenter owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Each branch reads owner.view afresh and skips the call when it is null, so an error that
     * arrives after the view is gone shows nothing.
     */
    private void accept(Throwable it) {
        switch (kind) {
            case 0:
                ErrorView view1 = (ErrorView)owner.view;
                if (view1 != null) {
                    view1.hideLoading();
                }

                // Server-side failures carry their own display text. Anything else is logged under
                // the owner's tag and shown as the generic unknown-error string.
                if (it instanceof ApiException) {
                    ErrorView view2 = (ErrorView)owner.view;
                    if (view2 != null) {
                        view2.showErrorMessage(((ApiException)it).getDisplayMessage());

                    }
                } else {
                    MiscUtils.logThrowable(it, Logger.instance, owner.tag);
                    ErrorView view3 = (ErrorView)owner.view;
                    if (view3 != null) {
                        StringKey key = StringKey.UNKNOWN_ERROR;
                        view3.showErrorMessage(TextManager.TextLookup.getText(key));
                    }
                }
                break;
            default:
                ErrorView view = (ErrorView)owner.view;
                if (view != null) {
                    view.showRetry();
                }
        }
    }

    @Override
    public final void accept(Object o) {
        accept((Throwable)o);
    }

    public final int kind;
}
