package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;

import app.device.mvp.DeviceSettingsView2;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import app.base.BaseView;

/**
 * Kind 0 handles a successful save, ignoring the payload. Any other kind handles the error.
 */
public final class StatusCallback implements Consumer {
    public final int kind;
    public final DevicePresenter2 owner;

    public StatusCallback(DevicePresenter2 devicePresenter2, int i) {
        this.kind = i;
        this.owner = devicePresenter2;
    }

    @Override // consumer.Consumer
    public final void accept(Object obj) {
        if (this.kind != 0) {
            DevicePresenter2 presenter = this.owner;
            Throwable throwable = (Throwable) obj;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            BaseView loadingView = (DeviceSettingsView2) presenter.view;
            // Loading is hidden before the error is shown, so it clears on every failure path.
            if (loadingView != null) {
                ((DeviceSettingsView2) loadingView).hideLoading();
            }
            if (throwable instanceof ApiException) {
                DeviceSettingsView2 errorView = (DeviceSettingsView2) presenter.view;
                if (errorView != null) {
                    errorView.showError(((ApiException) throwable).getDisplayMessage());
                    return;
                }
                return;
            }
            // Non-API errors are logged, and the user sees only the generic unknown-error text.
            MiscUtils.logThrowable(throwable, Logger.instance, presenter.tag);
            DeviceSettingsView2 fallbackView = (DeviceSettingsView2) presenter.view;
            if (fallbackView != null) {
                TextManager.TextLookup lookup = TextManager.lookup;
                lookup.getClass();
                fallbackView.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
                return;
            }
            return;
        }
        DevicePresenter2 presenter = this.owner;
        Optional optional = (Optional) obj;
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        // The view is re-read after hiding loading, and each call tolerates a detached view.
        DeviceSettingsView2 loadingView = (DeviceSettingsView2) presenter.view;
        if (loadingView != null) {
            loadingView.hideLoading();
        }
        DeviceSettingsView2 resultView = (DeviceSettingsView2) presenter.view;
        if (resultView != null) {
            resultView.onSaveSuccess();
        }
    }
}
