/*
 * Consumer whose kind picks one of three behaviours. Kind 0 ignores an error. Kind 1 applies an
 * add-BLE-subdevice response: it copies the enabled flag onto the matching cached sub-device,
 * updates and saves its main device, then refreshes the home view. Any other kind stores a
 * JSONObject as TextManager's English private text.
 */
package app.device;

import app.data.store.LocalDataStore;
import app.dispatch2.EventMsgFactory;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.AddBleSubDeviceResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import org.json.JSONObject;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import org.greenrobot.eventbus.EventBus;

public final class SubDeviceAddHandler implements Consumer {
   public final int kind;

   public SubDeviceAddHandler(int kind) {
      this.kind = kind;
   }

   @Override
   public void accept(Object value) {
      switch (kind) {
         case 0: {
            Throwable error = (Throwable) value;
            return;
         }
         case 1: {
            AddBleSubDeviceResponse response = (AddBleSubDeviceResponse) ((Optional) value).get();
            SubDevice device = response.getDevice();
            Business business = Business.INSTANCE;
            String mid = device.getMid();
            // A null mid is looked up as the empty string; if no main device is found, the cache
            // update is skipped but the home refresh below still runs.
            MainDevice mainDevice = business.getMainDevice(mid == null ? "" : mid);
            if (mainDevice != null) {
               Iterable subDevices = mainDevice.getSubDevices();
               SubDevice match = null;
               if (subDevices != null) {
                  // Takes the first sub-device with an equal sid; Intrinsics.areEqual is
                  // null-safe, so two null sids also count as a match.
                  for (Object item : subDevices) {
                     if (Intrinsics.areEqual(((SubDevice) item).getSid(), device.getSid())) {
                        match = (SubDevice) item;
                        break;
                     }
                  }
               }
               if (match != null) {
                  match.setEnabled(device.getEnabled());
                  // The change goes into Business in memory first and is then persisted through
                  // LocalDataStore.
                  Business.INSTANCE.updateMainDevice(mainDevice);
                  LocalDataStore.INSTANCE.getClass();
                  LocalDataStore.saveDevice(mainDevice);
               }
            }
            Business currentBusiness = Business.INSTANCE;
            // With no current home, nothing is posted and the version is left alone.
            if (currentBusiness.getMHome() != null) {
               Home home = currentBusiness.getMHome();
               boolean nextVersion = false;
               if (home != null) {
                  // Example: a response version of 8 gives 7; a cached home version of 7 matches,
                  // so the in-place path runs, while 5 or null triggers the full reload.
                  long previousVersion = response.getHomeVersion() - 1L;
                  Long homeVersion = home.getHomeVersion();
                  if (homeVersion != null && previousVersion == homeVersion.longValue()) {
                     nextVersion = true;
                  }
               }
               // Only the next home version can be applied in place; otherwise the whole home is reloaded.
               if (nextVersion) {
                  EventMsg msg = EventMsgFactory.withMode("multi");
                  msg.setAction(Action.UPDATE_HOME_FRAGMENT);
                  EventBus.getDefault().post(msg);
                  // The cached version is moved to the response's version only on the in-place
                  // path, after the update event is posted.
                  currentBusiness.updateCurrentHomeParamVer(response.getHomeVersion());
               } else {
                  EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                  ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
               }
            }
            return;
         }
         default:
            // The value must be a JSONObject; it replaces any earlier value in this static field.
            TextManager.englishPrivateText = (JSONObject) value;
            return;
      }
   }
}
