/*
 * Implements four Rx callbacks for a LanguageUpdatePresenter in one class, with type choosing
 * which one runs. Types 0 and 1 handle failures by giving the view a null result, and type 1 also
 * logs the message. Type 2 passes a successful response's language data to the view. Every other
 * type shows an error, using an API exception's own display message or a generic unknown-error
 * text.
 */
package app.device;

import app.device.mvp.LanguageUpdateView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.LanguageResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class LanguageUpdateConsumer implements Consumer {
    /**
     * Selects the branch in accept; any value other than 0, 1 or 2 goes to the error-display
     * handler.
     */
    public final int type;
    public final LanguageUpdatePresenter this$0;

    public LanguageUpdateConsumer(LanguageUpdatePresenter languageUpdatePresenter, int type) {
        this.type = type;
        this.this$0 = languageUpdatePresenter;
    }

    @Override
    public final void accept(Object obj) {
        // The argument is cast per branch, so a consumer must be subscribed to the stream matching
        // its type: a throwable for 0, 1 and the default, an Optional for 2, or a
        // ClassCastException follows.
        switch (type) {
            case 0: {
                LanguageUpdatePresenter this$0 = this.this$0;
                Throwable it = (Throwable) obj;
                // Throws a NullPointerException if the presenter was null; the view itself may be
                // null once detached, which each branch checks.
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                LanguageUpdateView languageUpdateView = (LanguageUpdateView) this$0.view;
                if (languageUpdateView != null) {
                    // A type 0 failure is neither logged nor shown as text; the view goes on
                    // without a language list.
                    languageUpdateView.onLanguageResult(null);
                }
                return;
            }
            case 1: {
                LanguageUpdatePresenter this$0 = this.this$0;
                Throwable it = (Throwable) obj;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // The message may be null for a throwable built without one. It is logged as is,
                // and then the view goes on as
                // with no update.
                Logger.logError(this$0.tag, it.getMessage());
                LanguageUpdateView languageUpdateView = (LanguageUpdateView) this$0.view;
                if (languageUpdateView != null) {
                    languageUpdateView.onUpgradeCheckSuccess(null);
                }
                return;
            }
            case 2: {
                LanguageUpdatePresenter this$0 = this.this$0;
                Optional it = (Optional) obj;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // When the payload is null the view gets no callback at all, unlike the failure
                // paths, which report null.
                LanguageResponse response = (LanguageResponse) it.getIncludeNull();
                if (response != null) {
                    LanguageUpdateView languageUpdateView = (LanguageUpdateView) this$0.view;
                    if (languageUpdateView != null) {
                        languageUpdateView.onLanguageResult(response.getLang());
                    }
                }
                return;
            }
            default: {
                LanguageUpdatePresenter this$0 = this.this$0;
                Throwable ex = (Throwable) obj;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // Only an ApiException's message reaches the user; any other throwable is logged
                // with the presenter tag and replaced by generic text.
                if (ex instanceof ApiException) {
                    LanguageUpdateView languageUpdateView = (LanguageUpdateView) this$0.view;
                    if (languageUpdateView != null) {
                        languageUpdateView.showError(((ApiException) ex).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(ex, Logger.instance, this$0.tag);
                    LanguageUpdateView languageUpdateView = (LanguageUpdateView) this$0.view;
                    if (languageUpdateView != null) {
                        languageUpdateView.showError(TextManager.Companion.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
        }
    }
}
