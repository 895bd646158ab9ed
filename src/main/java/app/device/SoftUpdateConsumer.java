/*
 * Handles both outcomes of a soft update request for SoftUpdatePresenter2. The type set at
 * construction picks error or result handling. Each path first hides loading on the attached view,
 * then shows a message or forwards the result. When the view is gone, those view calls are
 * skipped.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.SoftUpdateResultResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;

import app.dialog.MiscUtils;
import app.device.mvp.LoadingView;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.base.BasePresenter;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class SoftUpdateConsumer implements Consumer {
    // 0 handles a failed request, any other value a soft update result.
    public final int type;

    public final SoftUpdatePresenter2 presenter;

    public SoftUpdateConsumer(SoftUpdatePresenter2 presenter, int type) {
        this.type = type;
        this.presenter = presenter;
    }

    @Override
    public final void accept(Object object) {
        switch (this.type) {
            case 0:
                BasePresenter basePresenter = this.presenter;
                Throwable it = (Throwable) object;
                Intrinsics.checkNotNullParameter(basePresenter, "this$0");
                LoadingView loadingView = (LoadingView) basePresenter.view;
                if (loadingView != null) {
                    loadingView.hideLoading();
                }
                // A server error carries its own display text, which is shown as is and not
                // logged.
                if (it instanceof ApiException) {
                    LoadingView loadingView2 = (LoadingView) basePresenter.view;
                    if (loadingView2 != null) {
                        loadingView2.showMessage(((ApiException) it).getDisplayMessage());
                        return;
                    }
                    return;
                }
                // Other failures are logged under the presenter's tag, and the user sees the
                // generic unknown-error text.
                MiscUtils.logThrowable(it, Logger.instance, ((BasePresenter) basePresenter).tag);
                LoadingView loadingView3 = (LoadingView) basePresenter.view;
                if (loadingView3 != null) {
                    TextManager.Companion textCompanion = TextManager.Companion;
                    StringKey stringKey = StringKey.UNKNOWN_ERROR;
                    textCompanion.getClass();
                    loadingView3.showMessage(TextManager.Companion.getString(stringKey));
                    return;
                }
                return;
            default:
                BasePresenter basePresenter2 = this.presenter;
                Optional it2 = (Optional) object;
                Intrinsics.checkNotNullParameter(basePresenter2, "this$0");
                LoadingView loadingView4 = (LoadingView) basePresenter2.view;
                if (loadingView4 != null) {
                    loadingView4.hideLoading();
                }
                // The result may be absent; getIncludeNull then gives null.
                SoftUpdateResultResponse softUpdateResultResponse = (SoftUpdateResultResponse) it2.getIncludeNull();
                LoadingView loadingView5 = (LoadingView) basePresenter2.view;
                if (loadingView5 != null) {
                    // With no response body, both result and progress reach the view as null;
                    // otherwise the integer result is boxed and the progress passed through.
                    loadingView5.onSoftUpdateResult(softUpdateResultResponse != null ? Integer.valueOf(softUpdateResultResponse.getResult()) : null, softUpdateResultResponse != null ? softUpdateResultResponse.getProgress() : null);
                    return;
                }
                return;
        }
    }
}
