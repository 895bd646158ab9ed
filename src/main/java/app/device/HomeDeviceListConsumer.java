/*
 * Serves HomeTabPresenter as two consumers chosen by kind: kind 0 handles a Throwable, and every
 * other kind handles the Optional device list from loadDevices. The error path ends the view's
 * request and shows either the server's message or, after logging, the unknown-error text. The
 * list path hides loading, dispatches the current home and saves the list under the current hid.
 * It then replaces Business's device list, rebuilds sub-device info and requests status for
 * enabled devices. Once the smart-scene request ends, it hands the list to the view.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.exception.ApiException;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;

import java.util.ArrayList;
import java.util.Collection;

import app.device.callback.DeviceHomeDispatcher;
import app.device.mvp.HomeView;
import app.dialog.MiscUtils;
import app.data.store.LocalDataStore;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class HomeDeviceListConsumer implements Consumer {
   public final int kind;
   public final HomeTabPresenter owner;

   @Override
   public final void accept(Object value) {
      HomeTabPresenter presenter;
      Collection enabledList;
      boolean listEmpty;
      switch (this.kind) {
         case 0:
            presenter = this.owner;
            Throwable error = (Throwable)value;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            HomeView refreshView = presenter.view;
            if (refreshView != null) {
               refreshView.onRequestEnd();
            }

            if (error instanceof ApiException) {
               HomeView apiErrorView = presenter.view;
               if (apiErrorView != null) {
                  apiErrorView.showError(((ApiException)error).getDisplayMessage());
               }
            } else {
               MiscUtils.logThrowable(error, Logger.instance, presenter.tag);
               HomeView unknownErrorView = presenter.view;
               if (unknownErrorView != null) {
                  TextManager.TextLookup lookup = TextManager.lookup;
                  StringKey key = StringKey.UNKNOWN_ERROR;
                  lookup.getClass();
                  unknownErrorView.showError(TextManager.TextLookup.getText(key));
               }
            }
            break;
         default:
            presenter = this.owner;
            Optional optional = (Optional)value;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            HomeView loadingView = presenter.view;
            if (loadingView != null) {
               loadingView.hideLoading();
            }

            // The Optional's value is taken as an ArrayList of main devices; a value of another
            // type fails the cast.
            ArrayList deviceList = (ArrayList)optional.get();
            Business business = Business.INSTANCE;
            Home home = business.getMHome();
            if (home != null) {
               presenter.throttle.dispatchHome(home);
            }

            DeviceHomeDispatcher dispatcher = presenter.throttle;
            Home currentHome = business.getMHome();
            String hid;
            // With no current home, or a home without a hid, the devices are saved under an empty
            // hid.
            if (currentHome == null || (hid = currentHome.getHid()) == null) {
               hid = "";
            }

            dispatcher.getClass();
            LocalDataStore.INSTANCE.getClass();
            // The list is stored locally before Business is updated.
            LocalDataStore.INSTANCE.saveDevices(hid, deviceList);
            if (deviceList != null && !deviceList.isEmpty()) {
               listEmpty = false;
            } else {
               listEmpty = true;
            }

            // A null or empty result clears the shared list in place instead of replacing it; the
            // Optional's own emptiness then makes the same choice again.
            if (listEmpty) {
               business.getDeviceList().clear();
            } else {
               business.setDeviceList(deviceList);
            }

            if (optional.isEmpty()) {
               business.getDeviceList().clear();
            } else {
               business.setDeviceList(deviceList);
            }

            String tag = presenter.tag;
            Logger logger = Logger.instance;
            String message = "setSubInfo3";
            logger.getClass();
            Logger.logError(tag, message);
            // setSubInfo runs after the new device list is in place.
            business.setSubInfo();
            enabledList = business.getEnabledMainDeviceList();
            boolean enabledEmpty;
            if (enabledList != null && !enabledList.isEmpty()) {
               enabledEmpty = false;
            } else {
               enabledEmpty = true;
            }

            // Status requests start only when an enabled main device exists and a view is
            // attached; refreshDeviceStatus splits them into batches.
            if (!enabledEmpty) {
               HomeView homeView = presenter.view;
               if (homeView != null) {
                  presenter.refreshDeviceStatus(business.getEnabledMainDeviceList());
               }
            }

            HomeTabPresenter listOwner = presenter;
            // loadSmartScenes also runs this callback when the scene request fails, so the view
            // gets the device list either way.
            presenter.loadSmartScenes(() -> {
               HomeView listView = listOwner.view;
               if (listView != null) {
                  listView.onMainDevicesLoaded(deviceList);
               }
               return Unit.INSTANCE;
            });
      }

   }

   public HomeDeviceListConsumer(HomeTabPresenter owner, int kind) {
      super();
      this.kind = kind;
      this.owner = owner;
   }
}
