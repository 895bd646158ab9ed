/*
 * RxJava consumer that serves two callbacks of the upgrade presenter, chosen by the type given at
 * construction. Type 0 handles a failed request; any other type handles a successful one. Both
 * paths first hide the progress indicator. A failure then shows an error text, and a success calls
 * onRequestSuccess. Each step re-reads the presenter's view and does nothing when it is null.
 */
package app.device;

import app.device.mvp.DeviceSettingsView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;

import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;

import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class ErrorCallback implements Consumer {
    public final int type;
    public final UpgradePresenter this$0;

    public ErrorCallback(UpgradePresenter upgradePresenter, int type) {
        this.type = type;
        this.this$0 = upgradePresenter;
    }

    @Override
    public final void accept(Object obj) {
        // Type 0 expects the argument to be a Throwable. Any other type expects an Optional
        // response, whose content is never read.
        switch (type) {
            case 0: {
                UpgradePresenter this$0 = this.this$0;
                Throwable ex = (Throwable) obj;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                DeviceSettingsView deviceSettingsView = (DeviceSettingsView) this$0.view;
                if (deviceSettingsView != null) {
                    deviceSettingsView.hideProgress();
                }
                // An ApiException carries a display message that is shown as is. Any other
                // throwable is logged under the presenter's tag and replaced by the localized
                // unknown-error text.
                if (ex instanceof ApiException) {
                    DeviceSettingsView deviceSettingsView2 = (DeviceSettingsView) this$0.view;
                    if (deviceSettingsView2 != null) {
                        deviceSettingsView2.showError(((ApiException) ex).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(ex, Logger.instance, this$0.tag);
                    DeviceSettingsView deviceSettingsView3 = (DeviceSettingsView) this$0.view;
                    if (deviceSettingsView3 != null) {
                        deviceSettingsView3.showError(TextManager.Companion.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                return;
            }
            default: {
                UpgradePresenter this$0 = this.this$0;
                // The Optional is cast but not unwrapped; arriving here is the only signal of
                // success.
                Optional it = (Optional) obj;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                DeviceSettingsView deviceSettingsView = (DeviceSettingsView) this$0.view;
                if (deviceSettingsView != null) {
                    deviceSettingsView.hideProgress();
                }
                DeviceSettingsView deviceSettingsView2 = (DeviceSettingsView) this$0.view;
                if (deviceSettingsView2 != null) {
                    deviceSettingsView2.onRequestSuccess();
                }
                return;
            }
        }
    }
}
