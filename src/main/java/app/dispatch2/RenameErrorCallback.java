/*
 * Turns a failed rename into on-screen feedback, using the presenter's view and tag and the values
 * captured when the callback was built, so the naming dialog can be reopened unchanged.
 */
package app.dispatch2;

import com.lorrotor.homgar.api.http.exception.ApiException;

import app.device.DeviceAddPresenter;
import app.device.mvp.DeviceAddView;
import app.dialog.MiscUtils;
import app.text.Logger;
import app.text.TextManager;
import io.reactivex.functions.Consumer;
import text.StringKey;

/**
 * Error handler of DeviceAddPresenter.renameDevice (kind 2): the failure is shown and the naming
 * dialog opens again with the name that was sent, so the add can go on.
 */
public final class RenameErrorCallback implements Consumer {
    public final DeviceAddPresenter presenter;
    public final String mid;
    public final String iotId;
    public final String name;
    public final int kind;

    public RenameErrorCallback(DeviceAddPresenter presenter, String mid, String iotId, String name, int kind) {
        this.presenter = presenter;
        this.mid = mid;
        this.iotId = iotId;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public final void accept(Object obj) {
        Throwable error = (Throwable) obj;
        DeviceAddView view = this.presenter.view;
        // With no view attached, nothing happens: no error is shown and the dialog is not
        // reopened.
        if (view == null) {
            return;
        }
        view.hideLoading();
        // Server errors already carry a user-facing message; any other throwable is logged under
        // the presenter's tag and shown as the generic unknown-error text.
        if (error instanceof ApiException) {
            view.showError(((ApiException) error).getDisplayMessage());
        } else {
            MiscUtils.logThrowable(error, Logger.instance, this.presenter.tag);
            view.showError(TextManager.TextLookup.getText(StringKey.UNKNOWN_ERROR));
        }
        // Runs after either branch, so the user can always retry with the same mid, iotId and
        // name.
        view.showRenameDialog(this.mid, this.iotId, this.name);
    }
}
