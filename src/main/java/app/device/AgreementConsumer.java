/*
 * Error handlers for two LanguageUpdatePresenter requests, picked by kind. Kind 0 handles a failed
 * agreement-version update: it logs the failure with an "updateAgreeVer:" prefix and then calls
 * onAgreementUpdate(null) on the view. Every other kind logs the failure and only dismisses the
 * view's loading. Both paths read the presenter's tag for logging and guard against a null view.
 */
package app.device;

import app.device.mvp.LanguageUpdateView;
import app.dispatch2.EventMsgFactory;
import app.helpers.AppUtils;
import app.text.Logger;
import com.lorrotor.homgar.api.http.exception.ApiException;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class AgreementConsumer
implements Consumer {
    /**
     * 0 selects the agreement handler and any other value the generic error handler; on both paths
     * the emitted object is cast to Throwable.
     */
    public final int kind;
    public final LanguageUpdatePresenter owner;

    public AgreementConsumer(LanguageUpdatePresenter languageUpdatePresenter, int n) {
        this.kind = n;
        this.owner = languageUpdatePresenter;
    }

    @Override
    public final void accept(Object object) {
        LanguageUpdatePresenter presenter;
        switch (this.kind) {
            case 0: {
                presenter = this.owner;
                Throwable throwable = (Throwable) object;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                // Logged under the presenter's tag. After the failure the view still hears that
                // there is no agreement to show.
                if (throwable instanceof ApiException) {
                    String tag = presenter.tag;
                    // For API errors only the display message is appended after the
                    // "updateAgreeVer:" prefix. Other throwables are appended through toString,
                    // which gives the class name followed by the message when there is one.
                    String message = AppUtils.newBuilderWith("updateAgreeVer:").append(((ApiException) throwable).getDisplayMessage()).toString();
                    Logger.logError(tag, message);
                } else {
                    String tag = presenter.tag;
                    String message = "updateAgreeVer:" + throwable;
                    Logger.logError(tag, message);
                }
                LanguageUpdateView view = presenter.view;
                if (view != null) {
                    view.onAgreementUpdate(null);
                }
                return;
            }
            default: {
                presenter = this.owner;
                Throwable throwable = (Throwable) object;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                // API errors go through EventMsgFactory and other errors are logged directly; the view then only ends its loading.
                if (throwable instanceof ApiException) {
                    EventMsgFactory.logApiError((ApiException) throwable, Logger.instance, presenter.tag);
                } else {
                    // String.valueOf turns a null throwable into the text "null" rather than
                    // throwing.
                    Logger.logError(presenter.tag, String.valueOf(throwable));
                }
                LanguageUpdateView view = presenter.view;
                if (view != null) {
                    view.dismissLoading();
                }
                return;
            }
        }
    }
}
