/*
 * Handles both outcomes of a SubDeviceParamPresenter request. Kind 0 is the error callback, and
 * any other kind is the success callback, which receives an Optional wrapping an
 * AddDeviceConfigBean. Both paths first end the view's loading state and then report to the
 * presenter's view. That view may be null when none is attached, so every view call is guarded.
 */
package app.device;

import app.device.mvp.SubDeviceParamView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.AddDeviceConfigBean;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import app.base.BaseView;

public final class AddDeviceConsumer
implements Consumer {
    /**
     * Selects the branch in accept: 0 treats the argument as a Throwable, and every other value
     * treats it as an Optional result. A kind that does not match the emitted object makes the
     * cast throw ClassCastException.
     */
    public final int kind;
    public final SubDeviceParamPresenter owner;

    public AddDeviceConsumer(SubDeviceParamPresenter subDeviceParamPresenter, int n) {
        this.kind = n;
        this.owner = subDeviceParamPresenter;
    }

    @Override
    public final void accept(Object object) {
        SubDeviceParamPresenter subDeviceParamPresenter;
        switch (this.kind) {
            case 0: {
                subDeviceParamPresenter = this.owner;
                Throwable throwable = (Throwable) object;
                Intrinsics.checkNotNullParameter(subDeviceParamPresenter, "this$0");
                // Loading is hidden before the error type is examined, so it ends for API and
                // non-API failures alike.
                BaseView view = subDeviceParamPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // API errors show their display message. Anything else is logged under the
                // presenter tag and shown as the generic unknown-error text.
                if (throwable instanceof ApiException) {
                    BaseView errorView = subDeviceParamPresenter.view;
                    if (errorView != null) {
                        errorView.showError(((ApiException) throwable).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(throwable, Logger.instance, subDeviceParamPresenter.tag);
                    BaseView errorView = subDeviceParamPresenter.view;
                    if (errorView != null) {
                        errorView.showError(TextManager.Companion.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            default: {
                subDeviceParamPresenter = this.owner;
                Optional optional = (Optional) object;
                Intrinsics.checkNotNullParameter(subDeviceParamPresenter, "this$0");
                BaseView view = subDeviceParamPresenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                // Loading was already hidden above, so the spinner ends even if unwrapping or the
                // cast to AddDeviceConfigBean throws here.
                AddDeviceConfigBean bean = (AddDeviceConfigBean) optional.get();
                SubDeviceParamView addDeviceView = subDeviceParamPresenter.view;
                if (addDeviceView != null) {
                    addDeviceView.onConfig(bean);
                }
                return;
            }
        }
    }
}
