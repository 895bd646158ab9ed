/*
 * Kotlin function object used as LogUploadPresenter's error handler. It hides loading, then either
 * shows a server-supplied message for an ApiException, or logs any other throwable under the
 * presenter's tag and shows the generic unknown-error text.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;

import app.device.mvp.LogUploadView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ErrorHandlerAction extends Lambda implements Function1 {
    public final LogUploadPresenter owner;

    @Override
    public final Object invoke(Object obj) {
        Throwable th = (Throwable) obj;
        Intrinsics.checkNotNullParameter(th, "it");
        LogUploadView logUploadView = (LogUploadView) owner.view;
        if (logUploadView != null) {
            logUploadView.hideLoading();
        }
        // An ApiException already carries a message fit for display, so only other failures are
        // logged.
        if (th instanceof ApiException) {
            LogUploadView logUploadView2 = (LogUploadView) owner.view;
            if (logUploadView2 != null) {
                logUploadView2.showError(((ApiException) th).getDisplayMessage());
            }
        } else {
            MiscUtils.logThrowable(th, Logger.instance, owner.tag);
            LogUploadView logUploadView3 = (LogUploadView) owner.view;
            if (logUploadView3 != null) {
                logUploadView3.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
            }
        }
        // Returns Unit because Function1 must yield a value.
        return Unit.INSTANCE;
    }

    public ErrorHandlerAction(LogUploadPresenter logUploadPresenter) {
        // Arity 1 tells the Kotlin Lambda base class that this takes one argument, the throwable.
        super(1);
        this.owner = logUploadPresenter;
    }
}
