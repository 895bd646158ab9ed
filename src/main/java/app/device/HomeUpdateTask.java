/*
 * Handles the server's answer to a home request for HomePresenter. The answer's home version
 * decides the path. A home whose version is null or not -1 replaces the current home, is saved
 * locally, and the view reloads its devices. Otherwise the home and its devices are read from
 * local storage for the given hid and current user.
 */
package app.device;


import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;

import java.util.ArrayList;

import app.data.store.LocalDataStore;
import app.device.mvp.HomeView;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

public final class HomeUpdateTask implements Consumer {

    public final Object target;

    /**
     * Fixed at -1, so the local path below runs only for a home whose version is exactly -1.
     */
    public final long number;

    public final String source;

    public HomeUpdateTask(HomePresenter homeSyncPresenter, String hid) {
        this.number = -1L;
        this.target = homeSyncPresenter;
        this.source = hid;
    }

    @Override
    public final void accept(Object obj) {
        HomePresenter homeSyncPresenter = (HomePresenter) this.target;
        long j = this.number;
        String HID = this.source;
        Optional<Object> it = (Optional) obj;
        Intrinsics.checkNotNullParameter(homeSyncPresenter, "this$0");
        Intrinsics.checkNotNullParameter(HID, "$HID");
        // The payload is read as a Home and used directly.
        Home home = (Home) it.get();
        // A null or differing version counts as a changed home. It becomes the current home, is
        // merged into the home list, saved, and the view is asked to load its devices again.
        if (home.getHomeVersion() == null || home.getHomeVersion().longValue() != j) {
            Business business = Business.INSTANCE;
            business.setMHome(home);
            business.updateHomeList(home);
            Home mHome = business.getMHome();
            if (mHome != null) {
                homeSyncPresenter.requestHelper.saveHome(mHome);
            }
            HomeView homeView = (HomeView) homeSyncPresenter.view;
            if (homeView != null) {
                homeView.reloadDevices();
                return;
            }
            return;
        }
        // Local path: hides loading, then takes the stored home for this hid and the current user
        // id as the current home.
        HomeView homeView2 = (HomeView) homeSyncPresenter.view;
        if (homeView2 != null) {
            homeView2.hideLoading();
        }
        Business business2 = Business.INSTANCE;
        homeSyncPresenter.requestHelper.getClass();
        LocalDataStore localDataStore = LocalDataStore.INSTANCE;
        String uid = business2.getUID();
        localDataStore.getClass();
        business2.setMHome(LocalDataStore.getHome(HID, uid));
        ArrayList arrayList = null;
        homeSyncPresenter.requestHelper.getClass();
        Home mHome2 = business2.getMHome();
        String HID2;
        // Devices are read by the hid of the home just loaded. A null home or hid leaves the list
        // null.
        if (mHome2 != null && (HID2 = mHome2.getHid()) != null) {
            arrayList = LocalDataStore.getDevicesByHid(HID2);
        }
        // A null or empty stored list clears the in-memory device list instead of replacing it, so
        // devices of a previous home do not linger.
        if (arrayList != null && !arrayList.isEmpty()) {
            business2.setDeviceList(arrayList);
        } else {
            business2.getDeviceList().clear();
        }
        HomeView homeView3 = (HomeView) homeSyncPresenter.view;
        if (homeView3 != null) {
            homeView3.onHomeLoaded();
        }
    }
}
