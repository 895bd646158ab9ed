/*
 * Success handler for a home fetch on AppSettingsPresenter. It unwraps the Home and compares its
 * version with expectedVersion. When they differ, the fetched home is saved and handed to
 * onHomeUpdated. When they match, the home and its devices are reloaded from LocalDataStore into
 * Business, and the view gets onHomeLoaded.
 */
package app.device;

import app.data.store.LocalDataStore;
import app.device.mvp.AppSettingsView;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import app.base.BaseView;

import java.util.ArrayList;

public final class HomeRefreshConsumer implements Consumer {
    /**
     * Fixed at -1 by the constructor. A fetched version of 5 therefore takes the save path, as
     * does a null version; only a version of exactly -1 takes the local-restore path.
     */
    public final long expectedVersion;
    public final AppSettingsPresenter owner;
    public final String hid;

    public HomeRefreshConsumer(AppSettingsPresenter presenter, String string) {
        this.expectedVersion = -1L;
        this.owner = presenter;
        this.hid = string;
    }

    @Override
    public final void accept(Object object) {
        long expectedVersion = this.expectedVersion;
        AppSettingsPresenter presenter = this.owner;
        String hid = this.hid;
        Optional optional = (Optional) object;
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        Intrinsics.checkNotNullParameter(hid, "$HID");
        Home home = (Home) optional.get();
        Long homeVersion = home.getHomeVersion();
        if (homeVersion == null || homeVersion.longValue() != expectedVersion) {
            // Server returned a different home version: store it and show it.
            LocalDataStore.saveHome(home);
            AppSettingsView view = presenter.view;
            if (view != null) {
                view.onHomeUpdated(home);
            }
        } else {
            // Version unchanged: restore the home and its devices from the local store.
            BaseView view = presenter.view;
            if (view != null) {
                view.hideLoading();
            }
            Business business = Business.INSTANCE;
            String uid = business.getUID();
            // Business.mHome is replaced by whatever the store returns for this hid and the
            // current uid, which may be null. Devices are then looked up by the stored home's own
            // hid.
            business.setMHome(LocalDataStore.INSTANCE.getHome(hid, uid));
            Home mHome = business.getMHome();
            String homeHid;
            ArrayList list;
            if (mHome != null && (homeHid = mHome.getHid()) != null) {
                list = LocalDataStore.getDevicesByHid(homeHid);
            } else {
                list = null;
            }
            // An empty or missing device list leaves the current Business device list untouched
            // rather than clearing it.
            if (list != null && !list.isEmpty()) {
                business.setDeviceList(list);
            }
            AppSettingsView settingsView = presenter.view;
            if (settingsView != null) {
                settingsView.onHomeLoaded();
            }
        }
    }
}
