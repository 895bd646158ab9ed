/*
 * Rx consumer shared by SoftUpdatePresenter2's success and failure paths, with subId choosing the
 * branch. Either branch reads the presenter's view afresh and skips each view call when the view
 * is gone, so a late answer after the screen detaches changes nothing on screen.
 */
package app.device;

import app.device.mvp.LoadingView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class SoftUpdateResultHandler implements Consumer {
    public final SoftUpdatePresenter2 presenter;

    public final int subId;
    public SoftUpdateResultHandler(SoftUpdatePresenter2 soft, int status) {
        this.subId = status;
        this.presenter = soft;
    }
    @Override
    public final void accept(Object x) {
        SoftUpdatePresenter2 presenter;
        // subId 0 casts the value to Optional and any other subId casts it to Throwable, so
        // pairing the wrong subId with a value throws ClassCastException.
        switch (this.subId) {
            case 0:
                presenter = this.presenter;
                Optional response = (Optional) x;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                LoadingView softUpdateView = presenter.view;
                if (softUpdateView != null) {
                    softUpdateView.hideLoading();
                }
                LoadingView softUpdateView2 = presenter.view;
                if (softUpdateView2 != null) {
                    softUpdateView2.onSuccess();
                }
                return;
            default:
                presenter = this.presenter;
                Throwable error = (Throwable) x;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                LoadingView softUpdateView3 = presenter.view;
                if (softUpdateView3 != null) {
                    softUpdateView3.hideLoading();
                }
                // An ApiException already carries display text, which is shown as is and not
                // logged here.
                if (error instanceof ApiException) {
                    LoadingView softUpdateView4 = presenter.view;
                    if (softUpdateView4 != null) {
                        softUpdateView4.showError(((ApiException) error).getDisplayMessage());
                        return;
                    }
                    return;
                }
                // Any other failure is logged under the presenter's tag, and the screen gets the
                // generic unknown-error text instead of the throwable's own message.
                MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                LoadingView softUpdateView5 = presenter.view;
                if (softUpdateView5 != null) {
                    softUpdateView5.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    return;
                }
                return;
        }
    }
}
