/*
 * Handles a successful parameter update for UpgradePresenter. If the local home is exactly one
 * version behind the server, it applies the new param to the cached sub device, saves it and
 * updates the home version. It then tells the home screen to refresh in place. If the versions
 * differ, it posts a full home reload instead. In both cases loading is dismissed first and the
 * view is told the settings were updated last.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import app.data.store.LocalDataStore;
import app.device.mvp.DeviceSettingsView;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import io.reactivex.functions.Consumer;
import observable.ResultConsumer;
import app.base.BasePresenter;

import java.io.Serializable;

/**
 * The fields are typed loosely, but accept casts them to UpgradePresenter and String, so other
 * types fail with a ClassCastException.
 */
public final class ApPairingConsumer implements ResultConsumer, Consumer {
   public final BasePresenter owner;
   public final Serializable deviceMid;
   public final int channel;
   public final Serializable param;

   public ApPairingConsumer(BasePresenter owner, Serializable deviceMid, int channel, Serializable param) {
      this.owner = owner;
      this.deviceMid = deviceMid;
      this.channel = channel;
      this.param = param;
   }

   @Override
   public final void accept(Object value) {
      UpgradePresenter presenter = (UpgradePresenter)this.owner;
      String mid = (String)this.deviceMid;
      int channel = this.channel;
      String param = (String)this.param;
      Optional optional = (Optional)value;
      DeviceSettingsView view = presenter.view;
      if (view != null) {
         view.dismissLoading();
      }

      ParamVerResponse response = (ParamVerResponse)optional.get();
      Business business = Business.INSTANCE;
      Home home = business.getMHome();
      boolean versionMatches;
      if (home != null) {
         Long homeVersion = home.getHomeVersion();
         // The server's version is one step past the local one after a single update. For example,
         // local 41 and response 42 give 41 == 41, a match. Local 40, a null home or a null
         // homeVersion gives a mismatch.
         long expectedVersion = response.getHomeVersion() - 1L;
         versionMatches = homeVersion != null && homeVersion.longValue() == expectedVersion;
      } else {
         versionMatches = false;
      }

      if (versionMatches) {
         MainDevice mainDevice = business.getMainDevice(mid);
         SubDevice subDevice = business.getSubDevice(mid, channel);
         // An empty param string leaves the sub device's current param unchanged.
         if (param.length() > 0 && subDevice != null) {
            subDevice.setParam(param);
         }

         // The device is saved to local storage and to Business only when both the main device and
         // the sub device for this mid and channel are found.
         if (mainDevice != null && subDevice != null) {
            mainDevice.setSubDevice(subDevice);
            LocalDataStore.saveDevice(mainDevice);
            business.updateMainDevice(mainDevice);
         }

         // Subject listeners are notified only when the helper returns a home. A null result skips
         // the notification, but the refresh event below is still posted.
         Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, business);
         if (updatedHome != null) {
            presenter.getSubject().onHomeChanged(updatedHome);
         }

         EventMsg msg = EventMsgFactory.create("multi");
         ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
      } else {
         // On a version mismatch the local cache is not touched, and HomeFragment is asked to
         // reload the whole home.
         EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
         ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
      }

      DeviceSettingsView doneView = presenter.view;
      if (doneView != null) {
         doneView.onSettingsUpdated();
      }
   }

}
