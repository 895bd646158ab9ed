/*
 * Handles a successful answer to a request that sets a main device's recich value, for one of two
 * presenters chosen by mode. Both branches hide the loading state and compare the server's home
 * version with the cached home. Only when the server is exactly one version ahead is the cached
 * device patched and saved, and the home's parameter version updated. Otherwise an UPDATE_HOME
 * event asks the home fragment to reload. Each branch ends by reporting recichValue to its own
 * view.
 */
package app.device;

import app.data.store.LocalDataStore;
import app.device.mvp.DeviceSettingsView;
import app.device.mvp.LoadingView;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;
import app.base.BaseView;
import io.reactivex.functions.Consumer;

public final class HomeVersionConsumer implements Consumer {
    /**
     * 0 selects the SoftUpdatePresenter2 branch and any other value selects the UpgradePresenter
     * branch. presenter must be of the matching type, or the cast throws ClassCastException.
     */
    public final int mode;
    public final BasePresenter presenter;
    public final String mid;
    /**
     * Written to the device's recich only on a version match, but passed back to the view on both
     * paths.
     */
    public final int recichValue;

    @Override
    public final void accept(Object result) {
        int mode = this.mode;
        // Starts as 1, a match, and any failed version check clears it to 0.
        int matched = 1;
        switch (mode) {
            case 0:
                {
                    SoftUpdatePresenter2 presenter = (SoftUpdatePresenter2) this.presenter;
                    String mid = this.mid;
                    int recichValue = this.recichValue;
                    Optional optional = (Optional) result;
                    Intrinsics.checkNotNullParameter(presenter, "this$0");
                    Intrinsics.checkNotNullParameter(mid, "$MID");
                    BaseView view = (LoadingView) presenter.view;
                    if (view != null) {
                        view.hideLoading();
                    }
                    ParamVerResponse response = (ParamVerResponse) optional.get();
                    Business business = Business.INSTANCE;
                    Home mHome = business.getMHome();
                    // Local data is only patched when the server is exactly one version ahead.
                    if (mHome != null) {
                        Long homeVersion = mHome.getHomeVersion();
                        // Example: a server homeVersion of 8 gives expectedVersion 7. A cached
                        // home at 7 is patched, while 6, 8 or a null version take the reload path.
                        long expectedVersion = response.getHomeVersion() - 1L;
                        if (homeVersion == null || homeVersion.longValue() != expectedVersion) {
                            matched = 0;
                        }
                    } else {
                        // With no cached home there is nothing to patch, so the reload path is
                        // taken.
                        matched = 0;
                    }
                    if (matched != 0) {
                        MainDevice mainDevice = business.getMainDevice(mid);
                        if (mainDevice != null) {
                            mainDevice.setRecich(recichValue);
                        }
                        // A missing main device skips the save, but the home's parameter version
                        // is still updated below.
                        if (mainDevice != null) {
                            // These getClass calls only force null checks on the scheduler and the
                            // store instance. The save itself goes through the static
                            // LocalDataStore.saveDevice.
                            presenter.getScheduler().getClass();
                            LocalDataStore.INSTANCE.getClass();
                            LocalDataStore.saveDevice(mainDevice);
                            // The device is persisted first and then replaced in the in-memory
                            // Business cache.
                            business.updateMainDevice(mainDevice);
                        }
                        Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                        // A null home from UtilityHelper skips the scheduler update.
                        if (home != null) {
                            presenter.getScheduler().updateHome(home);
                        }
                    } else {
                        // The cached data is out of step, so a whole-home refresh is requested
                        // over the event bus instead of a partial patch.
                        EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                    }
                    LoadingView loadingView = presenter.view;
                    if (loadingView != null) {
                        // The view hears of recichValue on both paths, even when the local patch
                        // was skipped.
                        loadingView.onRecichSet(recichValue);
                    }
                    return;
                }
            // Same flow for UpgradePresenter. Here the home goes through its subject's
            // onHomeChanged, and the view gets onRecichUpdated.
            default:
                {
                    UpgradePresenter presenter = (UpgradePresenter) this.presenter;
                    String mid = this.mid;
                    int recichValue = this.recichValue;
                    Optional optional = (Optional) result;
                    Intrinsics.checkNotNullParameter(presenter, "this$0");
                    Intrinsics.checkNotNullParameter(mid, "$MID");
                    BaseView view = (DeviceSettingsView) presenter.view;
                    if (view != null) {
                        view.hideLoading();
                    }
                    ParamVerResponse response = (ParamVerResponse) optional.get();
                    Business business = Business.INSTANCE;
                    Home mHome = business.getMHome();
                    if (mHome != null) {
                        Long homeVersion = mHome.getHomeVersion();
                        long expectedVersion = response.getHomeVersion() - 1L;
                        if (homeVersion == null || homeVersion.longValue() != expectedVersion) {
                            matched = 0;
                        }
                    } else {
                        matched = 0;
                    }
                    if (matched != 0) {
                        MainDevice mainDevice = business.getMainDevice(mid);
                        if (mainDevice != null) {
                            mainDevice.setRecich(recichValue);
                        }
                        if (mainDevice != null) {
                            presenter.getSubject().getClass();
                            LocalDataStore.INSTANCE.getClass();
                            LocalDataStore.saveDevice(mainDevice);
                            business.updateMainDevice(mainDevice);
                        }
                        Home home = UtilityHelper.updateParamVerAndGetHome(response, business);
                        if (home != null) {
                            presenter.getSubject().onHomeChanged(home);
                        }
                    } else {
                        EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                        ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                    }
                    DeviceSettingsView deviceSettingsView = presenter.view;
                    if (deviceSettingsView != null) {
                        deviceSettingsView.onRecichUpdated(recichValue);
                    }
                    return;
                }
        }
    }

    /**
     * The arguments come in a different order from the fields: mode comes last.
     */
    public HomeVersionConsumer(BasePresenter presenter, String mid, int recichValue, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.mid = mid;
        this.recichValue = recichValue;
    }
}
