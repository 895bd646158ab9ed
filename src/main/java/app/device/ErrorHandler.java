/*
 * Error consumer for UpgradePresenter requests: it hides loading, then shows an ApiException's own
 * display message or logs other throwables and shows a generic unknown-error text. Type 0
 * suppresses the message for code 4004 only.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;
import app.device.mvp.DeviceSettingsView;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.dialog.MiscUtils;
import io.reactivex.functions.Consumer;

public final class ErrorHandler implements Consumer {
    /**
     * Set by the creating presenter. Only 0 changes behaviour, by enabling the 4004 suppression.
     */
    public final int type;
    public final UpgradePresenter owner;

    public ErrorHandler(UpgradePresenter upgradePresenter, int i2) {
        this.type = i2;
        this.owner = upgradePresenter;
    }

    @Override
    public final void accept(Object obj) {
        UpgradePresenter basePresenter = this.owner;
        Throwable th = (Throwable) obj;
        DeviceSettingsView deviceSettingsView = basePresenter.view;
        if (deviceSettingsView != null) {
            // Loading is hidden before any branch, including the suppressed 4004 case, so the
            // indicator never stays up after an error.
            deviceSettingsView.hideLoading();
        }
        if (th instanceof ApiException) {
            ApiException apiException = (ApiException) th;
            // Type 0 shows no message for error code 4004
            if (this.type != 0 || apiException.getCode() != 4004) {
                DeviceSettingsView deviceSettingsView2 = basePresenter.view;
                if (deviceSettingsView2 != null) {
                    deviceSettingsView2.showError(apiException.getDisplayMessage());
                }
            }
            return;
        }
        // Errors that are not ApiException, such as network failures, are logged with the
        // presenter's TAG before the generic text is shown.
        MiscUtils.logThrowable(th, Logger.instance, basePresenter.TAG);
        DeviceSettingsView deviceSettingsView3 = basePresenter.view;
        if (deviceSettingsView3 != null) {
            StringKey stringKey = StringKey.UNKNOWN_ERROR;
            deviceSettingsView3.showError(TextManager.Companion.getText(stringKey));
        }
    }
}
