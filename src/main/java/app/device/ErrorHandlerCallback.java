/*
 * Handles both outcomes of a BacklightPresenter request as an RxJava Consumer, with the branch
 * chosen by the type given at construction. Type 0 treats its argument as a Throwable, and any
 * other type treats it as a successful Optional result. Both paths first hide the view's loading
 * indicator, then either show an error message or ask the view to refresh. Every access to the
 * presenter's view is null-checked, so a callback that arrives after the view is gone shows
 * nothing.
 */
package app.device;

import app.device.mvp.BacklightContract;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;
import app.base.BaseView;

public final class ErrorHandlerCallback implements Consumer {
    /**
     * Fixes what accept casts its argument to, so pairing a type with the wrong kind of event
     * throws ClassCastException.
     */
    public final int type;
    public final BacklightPresenter presenter;

    public ErrorHandlerCallback(BacklightPresenter backlightPresenter, int i) {
        this.type = i;
        this.presenter = backlightPresenter;
    }

    @Override // nh.Consumer
    public final void accept(Object obj) {
        switch (this.type) {
            case 0:
                BacklightPresenter presenter = this.presenter;
                Throwable th = (Throwable) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                BaseView view = presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // An ApiException already carries a message for display, so it is shown as is and
                // not logged; any other throwable is logged under the presenter's tag and replaced
                // by the generic unknown-error text.
                if (th instanceof ApiException) {
                    BaseView view2 = presenter.view;
                    if (view2 != null) {
                        view2.showError(((ApiException) th).getDisplayMessage());
                        return;
                    }
                    return;
                }
                MiscUtils.logThrowable(th, Logger.instance, presenter.tag);
                BaseView view3 = presenter.view;
                if (view3 != null) {
                    view3.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
            default:
                BacklightPresenter presenter2 = this.presenter;
                // The payload is never read; only the fact of success matters here.
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter2, "this$0");
                BaseView view4 = presenter2.view;
                if (view4 != null) {
                    view4.hideLoading();
                }
                BacklightContract view5 = presenter2.view;
                if (view5 != null) {
                    view5.refresh();
                    return;
                }
                return;
        }
    }
}
