package app.dispatch2;

import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.SubDevice;

import app.device.BleConnectionPresenter;
import app.device.UpgradePresenter;
import app.device.mvp.DeviceSettingsView;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import presenter.GatewaySettingsPresenterKt;
import app.device.HomeCreatePresenter;
import app.device.AddSubDevicePresenter;
import app.device.mvp.AddSubDeviceView;
import app.dialog.MiscUtils;
import app.text.Logger;
import app.text.TextManager;
import com.lorrotor.homgar.api.http.exception.ApiException;
import text.StringKey;
import app.device.mvp.HomeCreateCallback;
import app.device.mvp.SubDeviceView;
import io.reactivex.functions.Consumer;

/**
 * Success handler shared by several presenters; kind picks the branch and what owner and argument
 * hold: 5 the time zone report after a home was created (HomeCreatePresenter, the Home), 9 a
 * sub-device moved to another gateway (BleConnectionPresenter, the SubDevice), 7 a device deleted
 * (UpgradePresenter, its mid); 3 is the error slot of AddSubDevicePresenter.resetParam (the SubDevice).
 */
public final class SuccessConsumer implements Consumer {
    public final Object owner;
    public final int kind;
    public final Object argument;

    public SuccessConsumer(Object owner, int kind, Object argument) {
        this.owner = owner;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 5: {
                // The report went through: the new home is handed back to the screen.
                HomeCreatePresenter presenter = (HomeCreatePresenter) this.owner;
                Home home = (Home) this.argument;
                HomeCreateCallback view = (HomeCreateCallback) presenter.view;
                if (view != null) {
                    view.hideLoading();
                    view.onHomeCreated(home);
                }
                return;
            }
            case 3: {
                // AddSubDevicePresenter.resetParam failed (the error slot): the message is shown as
                // for every failed request, then the screen hears that this sub-device was not reset.
                AddSubDevicePresenter presenter = (AddSubDevicePresenter) this.owner;
                SubDevice subDevice = (SubDevice) this.argument;
                Throwable error = (Throwable) obj;
                AddSubDeviceView view = presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                if (error instanceof ApiException) {
                    if (presenter.view != null) {
                        presenter.view.showError(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
                    if (presenter.view != null) {
                        presenter.view.showError(TextManager.lookup.getText(StringKey.UNKNOWN_ERROR));
                    }
                }
                if (presenter.view != null) {
                    presenter.view.onResetFailed(subDevice.getMid(), subDevice.getDid());
                }
                return;
            }
            case 7: {
                // The device was deleted (HWG004WRF settings): the cached home drops it, and the
                // device's screen closes.
                UpgradePresenter presenter = (UpgradePresenter) this.owner;
                String mid = (String) this.argument;
                DeviceSettingsView view = presenter.view;
                if (view != null) {
                    view.hideLoading();
                }
                GatewaySettingsPresenterKt.applyDeletedMainDevice(mid, (ParamVerResponse) ((Optional) obj).get());
                view = presenter.view;
                if (view != null) {
                    view.finishActivity();
                }
                return;
            }
            default: {
                BleConnectionPresenter presenter = (BleConnectionPresenter) this.owner;
                SubDevice subDevice = (SubDevice) this.argument;
                SubDeviceView view = presenter.view;
                if (view != null) {
                    view.onSubDevice(subDevice);
                }
            }
        }
    }
}
