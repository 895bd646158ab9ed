package callback;

import com.lorrotor.homgar.api.http.exception.ApiException;

import app.base.BasePresenter;
import app.base.BaseView;
import app.dialog.MiscUtils;
import app.text.Logger;
import app.text.TextManager;
import io.reactivex.functions.Consumer;
import text.StringKey;

/**
 * Error path of a request made by a presenter (the HWS388WRF_V7 screens' settings, BleControllerFragment's firmware check): loading ends, and the screen
 * shows the server's message, or the generic unknown-error text (after logging) for any other
 * failure. {@code kind} is the request's number at its call site.
 */
public final class ErrorCallback implements Consumer<Throwable> {
    public final BasePresenter<?> presenter;
    public final int kind;

    public ErrorCallback(BasePresenter<?> presenter, int kind) {
        this.presenter = presenter;
        this.kind = kind;
    }

    @Override
    public final void accept(Throwable error) {
        BaseView view = presenter.view;
        if (view != null) {
            view.hideLoading();
        }
        String message;
        if (error instanceof ApiException) {
            message = ((ApiException) error).getDisplayMessage();
        } else {
            MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
            message = TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR);
        }
        BaseView current = presenter.view;
        if (current != null) {
            current.showError(message);
        }
    }
}
