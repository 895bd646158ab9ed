/*
 * Handles both outcomes of a language-list request for a LanguagePresenter. type picks the role: 0
 * takes the successful Optional response, and any other value treats the argument as an error.
 * Both paths hide the loading indicator first, then either show the languages or show a message.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.LanguageResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;

import app.device.mvp.LanguageView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;

/**
 * One class serves as both success and error consumer. The caller must pass the type that matches
 * the subscribe slot, because the argument is cast without a check.
 */
public final class LanguageConsumer implements Consumer {
    public final int type;
    public final LanguagePresenter presenter;

    public LanguageConsumer(LanguagePresenter presenter, int type) {
        this.type = type;
        this.presenter = presenter;
    }

    @Override
    public final void accept(Object o) {
        LanguagePresenter this$0 = this.presenter;
        switch (type) {
            case 0: {
                Optional response = (Optional) o;

                LanguageView someView = this$0.view;
                if (someView != null) {
                    someView.hideLoading();
                }

                // get() is called without a presence check, so the Optional is expected to hold a
                // LanguageResponse here.
                LanguageResponse languageResponse = (LanguageResponse) response.get();
                LanguageView languageView = this$0.view;
                if (languageView != null) {
                    languageView.showLanguages(languageResponse.getLang());
                }
                return;
            }
            default: {
                Throwable error = (Throwable) o;
                LanguageView someView = this$0.view;
                if (someView != null) {
                    someView.hideLoading();
                }

                // ApiException carries its own message for the user. Any other error is logged
                // under the presenter's tag, and a generic unknown-error text is shown.
                if (error instanceof ApiException) {
                    LanguageView languageView = this$0.view;
                    if (languageView != null) {
                        languageView.showMessage(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, this$0.tag);
                    LanguageView languageView = this$0.view;
                    if (languageView != null) {
                        languageView.showMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
        }
    }
}
