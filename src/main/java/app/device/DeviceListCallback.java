/*
 * Handles the outcomes of loading the device list for AppSettingsPresenter, with the constructor's
 * int choosing the path. Type 0 treats the value as an error: it hides loading and shows either
 * the API message or a localized unknown-error text. Type 1 only shows a retry prompt. Any other
 * type treats the value as an Optional list: it hides loading and, when a current home exists,
 * updates the pool and saves the list locally under that home's hid. It then replaces or clears
 * the shared Business device list and asks the view to show it.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;

import app.data.store.LocalDataStore;
import app.device.mvp.DeviceListView;
import app.dialog.MiscUtils;
import io.reactivex.functions.Consumer;
import app.capture.EventQuery;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceListCallback implements Consumer {
    /**
     * 0 selects error display, 1 selects the retry prompt, and every other value selects the
     * success path.
     */
    public final int type;
    public final AppSettingsPresenter presenter;

    public DeviceListCallback(AppSettingsPresenter appSettingsPresenter, int i) {
        this.type = i;
        this.presenter = appSettingsPresenter;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.type) {
            case 0:
                AppSettingsPresenter appSettingsPresenter = this.presenter;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(appSettingsPresenter, "this$0");
                DeviceListView deviceListView = (DeviceListView) appSettingsPresenter.view;
                if (deviceListView != null) {
                    deviceListView.hideLoading();
                }
                // Only an ApiException carries a message meant for display; other throwables are
                // logged and shown as the generic unknown-error text.
                if (error instanceof ApiException) {
                    DeviceListView deviceListView2 = (DeviceListView) appSettingsPresenter.view;
                    if (deviceListView2 != null) {
                        deviceListView2.showError(((ApiException) error).getDisplayMessage());
                    }
                } else {
                    MiscUtils.logThrowable(error, Logger.instance, appSettingsPresenter.tag);
                    DeviceListView deviceListView3 = (DeviceListView) appSettingsPresenter.view;
                    if (deviceListView3 != null) {
                        TextManager.Companion textManager = TextManager.Companion;
                        StringKey unknownError = StringKey.UNKNOWN_ERROR;
                        Objects.requireNonNull(textManager);
                        deviceListView3.showError(TextManager.Companion.getText(unknownError));
                    }
                }
                return;
            case 1:
                AppSettingsPresenter appSettingsPresenter1 = this.presenter;
                Throwable retryError = (Throwable) obj;
                Intrinsics.checkNotNullParameter(appSettingsPresenter1, "this$0");
                // The throwable is not inspected here, and loading is not hidden on this path; the
                // view only gets a retry prompt.
                DeviceListView deviceListView4 = (DeviceListView) appSettingsPresenter1.view;
                if (deviceListView4 != null) {
                    deviceListView4.showRetry();
                }
                return;
            default:
                AppSettingsPresenter appSettingsPresenter2 = this.presenter;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(appSettingsPresenter2, "this$0");
                DeviceListView deviceListView5 = (DeviceListView) appSettingsPresenter2.view;
                if (deviceListView5 != null) {
                    deviceListView5.hideLoading();
                }
                ArrayList deviceList = (ArrayList) optional.get();
                Business business = Business.INSTANCE;
                Home mHome = business.getMHome();
                // The local save is keyed by the home's hid, so without a current home nothing is
                // stored and the pool is not updated.
                if (mHome != null) {
                    appSettingsPresenter2.pool.onHomeChanged(mHome);
                    EventQuery homeCache = appSettingsPresenter2.pool;
                    String hid = mHome.getHid();
                    Objects.requireNonNull(homeCache);
                    Intrinsics.checkNotNullParameter(hid, "HID");
                    LocalDataStore localDataStore = LocalDataStore.INSTANCE;
                    LocalDataStore.saveDevices(hid, deviceList);
                }
                // An empty result clears the existing list object in place instead of swapping in
                // a new one, so any holder of that same list sees it emptied.
                if (optional.isEmpty()) {
                    business.getDeviceList().clear();
                } else {
                    business.setDeviceList(deviceList);
                }
                DeviceListView deviceListView6 = appSettingsPresenter2.view;
                if (deviceListView6 != null) {
                    deviceListView6.showDeviceList();
                }
                return;
        }
    }
}
