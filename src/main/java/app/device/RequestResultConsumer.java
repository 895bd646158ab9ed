/*
 * Handles both outcomes of a verification-code request for AccountVerifyPresenter. Each path first
 * hides the loading indicator on the presenter's view. Kind 0 treats the value as a failure: an
 * ApiException shows its display message, and any other throwable is logged under the presenter's
 * tag and shown as the generic unknown-error text. Every other kind treats the value as the
 * successful response and calls onSuccess.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;

import app.device.mvp.RetrieveVerifyCodeView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;

public final class RequestResultConsumer implements Consumer {

    public final int kind;
    public final AccountVerifyPresenter presenter;

    public RequestResultConsumer(AccountVerifyPresenter presenter, int i) {
        this.kind = i;
        this.presenter = presenter;
    }

    @Override
    public final void accept(Object result) {
        // Only kind 0 selects the error path; any other value, not just 1, takes the success path.
        switch (kind) {
            case 0: {
                AccountVerifyPresenter accountVerifyPresenter = this.presenter;
                Throwable error = (Throwable) result;
                RetrieveVerifyCodeView retrieveVerifyCodeView = (RetrieveVerifyCodeView) accountVerifyPresenter.view;
                if (retrieveVerifyCodeView != null) {
                    retrieveVerifyCodeView.hideLoading();
                }
                if (error instanceof ApiException) {
                    RetrieveVerifyCodeView errorView = (RetrieveVerifyCodeView) accountVerifyPresenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    // Non-API errors are logged because the user only sees the generic text, not
                    // their details.
                    MiscUtils.logThrowable(error, Logger.instance, accountVerifyPresenter.tag);
                    RetrieveVerifyCodeView errorView = (RetrieveVerifyCodeView) accountVerifyPresenter.view;
                    if (errorView != null) {
                        errorView.showError(TextManager.Companion.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            default: {
                AccountVerifyPresenter accountVerifyPresenter = this.presenter;
                // The cast only checks the type; the response payload is never read, since arrival
                // alone signals success.
                Optional optional = (Optional) result;
                RetrieveVerifyCodeView retrieveVerifyCodeView = (RetrieveVerifyCodeView) accountVerifyPresenter.view;
                if (retrieveVerifyCodeView != null) {
                    retrieveVerifyCodeView.hideLoading();
                }
                // The view is read and null-checked again before each call, so a detached view
                // makes every step a no-op.
                RetrieveVerifyCodeView retrieveVerifyCodeView2 = (RetrieveVerifyCodeView) accountVerifyPresenter.view;
                if (retrieveVerifyCodeView2 != null) {
                    retrieveVerifyCodeView2.onSuccess();
                    return;
                }
                return;
            }
        }
    }
}
