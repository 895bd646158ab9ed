/*
 * Handles a failed UpgradePresenter request. Loading is hidden, then a server error's display
 * message is shown; any other throwable is logged under the presenter's tag and the localized
 * unknown-error text is shown. The presenter's view is read again before each call and skipped
 * when null.
 */
package app.device;

import com.lorrotor.homgar.api.http.exception.ApiException;

import app.device.mvp.DeviceSettingsView;
import app.dialog.MiscUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import io.reactivex.functions.Consumer;

public final class DeviceSettingsErrorConsumer implements Consumer {
    public final int type;
    public final UpgradePresenter presenter;

    public DeviceSettingsErrorConsumer(UpgradePresenter presenter, int type) {
        this.type = type;
        this.presenter = presenter;
    }

    @Override
    public final void accept(Object o) {
        UpgradePresenter this$0 = this.presenter;
        // A value that is not a Throwable fails this cast.
        Throwable error = (Throwable) o;
        DeviceSettingsView settingsView = this$0.view;
        if (settingsView != null) {
            settingsView.hideLoading();
        }

        if (error instanceof ApiException) {
            settingsView = this$0.view;
            if (settingsView != null) {
                settingsView.showMessage(((ApiException) error).getDisplayMessage());
            }
        } else {
            MiscUtils.logThrowable(error, Logger.instance, this$0.tag);
            settingsView = this$0.view;
            if (settingsView != null) {
                settingsView.showMessage(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
            }
        }
    }
}
