/*
 * Handles the server's reply to a home lookup by comparing its home version with the version
 * stored locally. A match rebuilds the current home and device list in the shared Business
 * singleton from LocalDataStore and tells the view the home is loaded. Any other outcome,
 * including a missing server version, adopts the server home, saves it and asks for the devices to
 * be reloaded.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;

import java.util.ArrayList;

import app.data.store.LocalDataStore;
import app.device.mvp.HomeView;
import app.text.Logger;
import io.reactivex.functions.Consumer;

public final class HomeVersionCheckConsumer implements Consumer {

    public final HomeTabPresenter presenter;
    public final long localVersion;
    public final String hid;

    public HomeVersionCheckConsumer(HomeTabPresenter presenter, long localVersion, String hid) {
        this.presenter = presenter;
        this.localVersion = localVersion;
        this.hid = hid;
    }

    @Override
    public final void accept(Object p1) {
        HomeTabPresenter homePresenter = this.presenter;
        long j = this.localVersion;
        String str = this.hid;
        Optional optional = (Optional) p1;
        StringBuilder sb = new StringBuilder();
        String str2 = homePresenter.tag;
        sb.append(optional);
        Logger.logError(str2, sb.toString());
        Home home = (Home) optional.get();
        StringBuilder sb2 = new StringBuilder();
        sb2.append("paramVer:");
        sb2.append(home.getHomeVersion());
        sb2.append(", local paramVer: ");
        sb2.append(j);
        Logger.logError(homePresenter.tag, sb2.toString());
        Long homeVersion = home.getHomeVersion();
        // A null server version never matches, so it takes the update path. For example, server 7
        // with local 7 restores from storage, while server 8 or null with local 7 adopts the
        // server home.
        if (homeVersion != null && homeVersion.longValue() == j) {
            // unchanged on the server: restore the home and its devices from local storage
            HomeView homeView = homePresenter.view;
            if (homeView != null) {
                homeView.hideLoading();
            }
            Business business = Business.INSTANCE;
            String uid = business.getUID();
            // The local home is looked up by this hid together with the current user id.
            business.setMHome(LocalDataStore.getHome(str, uid));
            Home mHome = business.getMHome();
            String str3 = null;
            ArrayList devicesByHid = null;
            if (mHome != null) {
                str3 = mHome.getHid();
            }
            if (str3 != null) {
                devicesByHid = LocalDataStore.getDevicesByHid(str3);
            }
            // A missing home or an empty stored list clears the shared list in place instead of
            // leaving devices from an earlier home.
            if (devicesByHid == null || devicesByHid.isEmpty()) {
                business.getDeviceList().clear();
            } else {
                business.setDeviceList(devicesByHid);
            }
            Logger.logError(homePresenter.tag, "setSubInfo2");
            business.setSubInfo();
            HomeView homeView2 = homePresenter.view;
            if (homeView2 != null) {
                homeView2.onHomeLoaded();
                return;
            }
            return;
        }
        Business business2 = Business.INSTANCE;
        business2.setMHome(home);
        // The fetched home replaces the current one and its entry in the home list before it is
        // persisted.
        business2.updateHomeList(home);
        Home mHome2 = business2.getMHome();
        if (mHome2 != null) {
            homePresenter.throttle.saveHome(mHome2);
        }
        // With no view attached, devices are fetched through the presenter directly, falling back
        // to an empty hid when the current home has none.
        if (homePresenter.view == null) {
            Home mHome3 = business2.getMHome();
            String str4 = "";
            String hid = mHome3 != null ? mHome3.getHid() : null;
            if (hid != null) {
                str4 = hid;
            }
            homePresenter.loadDevices(str4);
        }
        HomeView homeView3 = homePresenter.view;
        if (homeView3 != null) {
            homeView3.reloadDevices();
        }
    }
}
