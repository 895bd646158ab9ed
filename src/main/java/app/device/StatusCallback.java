/*
 * Handles the result of a ConsoleSettingsPresenter request, with kind choosing the role. Kind 0 is
 * the success consumer: it hides loading and reports onSaveSuccess. Any other kind is the error
 * consumer: it hides loading and then shows an ApiException's display message. For any other
 * throwable it logs the error under the presenter's tag and shows the localized unknown-error
 * text.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;

import app.device.mvp.ConsoleSettingsView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import app.base.BaseView;

public final class StatusCallback implements Consumer {
    public final int kind;
    public final ConsoleSettingsPresenter owner;

    public StatusCallback(ConsoleSettingsPresenter consoleSettingsPresenter, int i) {
        this.kind = i;
        this.owner = consoleSettingsPresenter;
    }

    @Override // consumer.Consumer
    public final void accept(Object obj) {
        // Every non-zero kind takes the error path, so a caller must pass 0 only for the success
        // side.
        if (this.kind != 0) {
            ConsoleSettingsPresenter presenter = this.owner;
            Throwable throwable = (Throwable) obj;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            // Each view step reads presenter.view afresh and skips the call when no view is
            // attached.
            BaseView loadingView = (ConsoleSettingsView) presenter.view;
            if (loadingView != null) {
                ((ConsoleSettingsView) loadingView).hideLoading();
            }
            if (throwable instanceof ApiException) {
                ConsoleSettingsView errorView = (ConsoleSettingsView) presenter.view;
                if (errorView != null) {
                    errorView.showError(((ApiException) throwable).getDisplayMessage());
                    return;
                }
                return;
            }
            // Only non-API errors are logged; API errors are shown to the user without a log
            // entry.
            MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag);
            ConsoleSettingsView fallbackView = (ConsoleSettingsView) presenter.view;
            if (fallbackView != null) {
                TextManager.TextLookup lookup = TextManager.lookup;
                lookup.getClass();
                fallbackView.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                return;
            }
            return;
        }
        ConsoleSettingsPresenter presenter = this.owner;
        // The success payload is not read; only the fact of success is passed on.
        Optional optional = (Optional) obj;
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        ConsoleSettingsView loadingView = (ConsoleSettingsView) presenter.view;
        if (loadingView != null) {
            loadingView.hideLoading();
        }
        ConsoleSettingsView resultView = (ConsoleSettingsView) presenter.view;
        if (resultView != null) {
            resultView.onSaveSuccess();
        }
    }
}
