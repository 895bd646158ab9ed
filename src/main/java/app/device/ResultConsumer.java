/*
 * Handles the outcome of sending a verification code for VerifyCodePresenter. Kind 0 is the
 * success consumer and any other kind is the error consumer, so one class serves both subscribe
 * slots. Both paths hide loading first and then report to the bound view, doing nothing further
 * when no view is attached.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;

import app.device.mvp.BindVerifyCodeView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;
import app.base.BasePresenter;

public final class ResultConsumer implements Consumer {

    /**
     * A value of 0 selects success handling; every other value selects error handling, so the
     * error instance may use any nonzero kind.
     */
    public final int kind;
    public final VerifyCodePresenter owner;

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0: {
                BasePresenter basePresenter = owner;
                // The cast assumes kind 0 is used only as the success consumer; the Optional's
                // content is never read.
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(basePresenter, "this$0");
                // Loading is hidden before onCodeSent so the spinner is gone whatever the view does
                // next. With no view attached, the result is dropped silently. The response carries
                // no message of its own.
                BindVerifyCodeView bindVerifyCodeView = (BindVerifyCodeView) basePresenter.view;
                if (bindVerifyCodeView != null) {
                    bindVerifyCodeView.hideLoading();
                }
                BindVerifyCodeView bindVerifyCodeView2 = (BindVerifyCodeView) basePresenter.view;
                if (bindVerifyCodeView2 != null) {
                    bindVerifyCodeView2.onCodeSent("");
                    return;
                }
                return;
            }
            default: {
                BasePresenter basePresenter = owner;
                // The cast assumes this instance was subscribed as the error callback; given a
                // success value it would throw ClassCastException.
                Throwable th = (Throwable) obj;
                Intrinsics.checkNotNullParameter(basePresenter, "this$0");
                BindVerifyCodeView bindVerifyCodeView3 = (BindVerifyCodeView) basePresenter.view;
                if (bindVerifyCodeView3 != null) {
                    bindVerifyCodeView3.hideLoading();
                }
                // Server errors show their own display message without logging, while any other
                // throwable is logged under the presenter's tag and shown as the generic
                // unknown-error text.
                if (th instanceof ApiException) {
                    BindVerifyCodeView bindVerifyCodeView4 = (BindVerifyCodeView) basePresenter.view;
                    if (bindVerifyCodeView4 != null) {
                        bindVerifyCodeView4.showError(((ApiException) th).getDisplayMessage());
                        return;
                    }
                } else {
                    MiscUtils.logThrowable(th, Logger.instance, basePresenter.tag);
                    BindVerifyCodeView bindVerifyCodeView5 = (BindVerifyCodeView) basePresenter.view;
                    if (bindVerifyCodeView5 != null) {
                        bindVerifyCodeView5.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                        return;
                    }
                }
                return;
            }
        }
    }

    public ResultConsumer(VerifyCodePresenter verifyCodePresenter, int i) {
        this.kind = i;
        this.owner = verifyCodePresenter;
    }
}
