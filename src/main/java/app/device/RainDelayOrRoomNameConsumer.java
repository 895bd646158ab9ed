/*
 * Each kind hides the loading indicator, updates the shared Business cache from the result and
 * then calls back its own view. Kinds 0 and 1 share one rule. The new param is written into the
 * sub device read from Business and passed to the presenter's lock or loader only when the
 * returned home version is one above the cached one; otherwise HomeFragment is asked for a full
 * update. Kind 0 may hand off to a BLE sync instead of finishing, and it hides loading only at its
 * end. Kind 2 renames rooms in place and posts a home event only for the current home.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.Room;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import com.lorrotor.homgar.ui.widget.dialog.RainDelaySelectDialog;

import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.device.mvp.RainDelayView;
import app.device.mvp.RoomSettingsView;
import app.device.mvp.DeviceSettingView;
import kotlin.jvm.internal.Intrinsics;
import app.base.BasePresenter;

import java.util.ArrayList;
import java.util.Iterator;
import io.reactivex.functions.Consumer;

/**
 * One consumer for three success results. The constructor used fixes kind, and kind decides how
 * the shared fields are read. Kind 0 is a sub device param for BlePlanPresenter and kind 1 the
 * same for DeviceSettingPresenter. Kind 2 is a room rename for RoomSettingsPresenter, where mid
 * holds the hid, addr a setting flag, param the name and callback the rid.
 */
public final class RainDelayOrRoomNameConsumer implements Consumer {
   public final int kind;
   public final String mid;
   public final int addr;
   public final String param;
   /**
    * Each constructor stores its own presenter type here, so the cast in accept always matches
    * kind.
    */
   public final BasePresenter owner;
   /**
    * A Duration for kinds 0 and 1, handed to updateDuration or to the BLE step; for kind 2, a
    * String rid.
    */
   public final Object callback;

   @Override
   public final void accept(Object value) {
      // kind selects which presenter this consumer reports to
      switch (this.kind) {
         case 0: {
            String mid = this.mid;
            int addr = this.addr;
            String param = this.param;
            BlePlanPresenter presenter = (BlePlanPresenter) this.owner;
            RainDelaySelectDialog.Duration option = (RainDelaySelectDialog.Duration) this.callback;
            Optional optional = (Optional)value;
            // These Kotlin checks throw when mid or param is null, before any change is made to
            // the cache.
            Intrinsics.checkNotNullParameter(mid, "$MID");
            Intrinsics.checkNotNullParameter(param, "$param");
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            Business business = Business.INSTANCE;
            // Kind 0 looks the devices up before the version check because the BLE test below
            // needs them on both paths.
            MainDevice mainDevice = business.getMainDevice(mid);
            SubDevice subDevice = business.getSubDevice(mid, addr);
            ParamVerResponse response = (ParamVerResponse)optional.get();
            Home home = business.getMHome();
            int versionFlag;
            // the change is applied locally only if the server moved the home version on by exactly one
            if (home != null) {
               Long homeVersion = home.getHomeVersion();
               long expectedVersion = response.getHomeVersion() - 1L;
               // Comparing the Long with a long unboxes homeVersion; for example, cached 12 with
               // response 13 gives 1, and cached 12 with response 14 gives 0.
               if (homeVersion != null && homeVersion == expectedVersion) {
                  versionFlag = 1;
               } else {
                  versionFlag = 0;
               }
            } else {
               versionFlag = 0;
            }

            if (versionFlag != 0) {
               if (subDevice != null) {
                  subDevice.setParam(param);
               }

               if (mainDevice != null && subDevice != null) {
                  mainDevice.setSubDevice(subDevice);
                  // The presenter's lock stores the patched main device before
                  // business.updateMainDevice runs.
                  presenter.lock.updateDevice(mainDevice);
                  business.updateMainDevice(mainDevice);
               }

               Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, business);
               if (updatedHome != null) {
                  // Only a home returned by updateParamVerAndGetHome reaches lock.updateHome.
                  presenter.lock.updateHome(updatedHome);
               }

               EventMsg msg = EventMsgFactory.create("multi");
               ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
            } else {
               EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
               ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
            }

            // Runs after either version path: a main device with model code 0 that holds a BLE sub
            // device (judged by pcode and model code) starts a BLE sync, which carries a
            // SelectDialogAction built from presenter and option.
            if (mainDevice != null && mainDevice.getModelCode() == 0 && subDevice != null
                  && business.isBleDevice(subDevice.getPcode(), subDevice.getModelCode())) {
               presenter.startBleSync(subDevice, new SelectDialogAction(presenter, option));
               // Returning here skips the hideLoading and updateDuration calls below.
               return;
            }

            RainDelayView loadingView = (RainDelayView)presenter.view;
            if (loadingView != null) {
               loadingView.hideLoading();
            }

            RainDelayView rainDelayView = (RainDelayView)presenter.view;
            if (rainDelayView != null) {
               // When there is no BLE sync, the view is updated directly with the chosen Duration.
               rainDelayView.updateDuration(option);
            }

            return;
         }
         case 1: {
            DeviceSettingPresenter presenter = (DeviceSettingPresenter) this.owner;
            String mid = this.mid;
            int addr = this.addr;
            String param = this.param;
            RainDelaySelectDialog.Duration option = (RainDelaySelectDialog.Duration) this.callback;
            Optional optional = (Optional)value;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            Intrinsics.checkNotNullParameter(mid, "$MID");
            Intrinsics.checkNotNullParameter(param, "$param");
            // Unlike kind 0, loading is hidden first, and the devices are read only on the
            // matching path.
            DeviceSettingView loadingView = presenter.view;
            if (loadingView != null) {
               loadingView.hideLoading();
            }

            ParamVerResponse response = (ParamVerResponse)optional.get();
            Business business = Business.INSTANCE;
            Home home = business.getMHome();
            boolean versionMatches = false;
            if (home != null) {
               Long homeVersion = home.getHomeVersion();
               long expectedVersion = response.getHomeVersion() - 1L;
               // Same one-step rule as kind 0: response 13 needs a cached 12.
               if (homeVersion != null && homeVersion == expectedVersion) {
                  versionMatches = true;
               }
            }

            if (versionMatches) {
               MainDevice mainDevice = business.getMainDevice(mid);
               SubDevice subDevice = business.getSubDevice(mid, addr);
               if (subDevice != null) {
                  // param is set on the sub device even if its main device is missing; only the
                  // write-back needs both.
                  subDevice.setParam(param);
               }

               if (mainDevice != null && subDevice != null) {
                  mainDevice.setSubDevice(subDevice);
                  // loader receives the patched main device and, below, the returned home.
                  presenter.loader.updateDevice(mainDevice);
                  business.updateMainDevice(mainDevice);
               }

               Home updatedHome = UtilityHelper.updateParamVerAndGetHome(response, business);
               if (updatedHome != null) {
                  presenter.loader.updateHome(updatedHome);
               }

               EventMsg msg = EventMsgFactory.create("multi");
               ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
            } else {
               EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
               // Without a match no cache change is made, and HomeFragment is asked to update the
               // whole home.
               ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
            }

            DeviceSettingView settingView = presenter.view;
            if (settingView != null) {
               // updateDuration runs on both paths with the chosen Duration.
               settingView.updateDuration(option);
            }

            return;
         }
         default: {
            RoomSettingsPresenter presenter = (RoomSettingsPresenter) this.owner;
            // These casts undo the field mapping set by the kind 2 constructor.
            int settingFlag = this.addr;
            String hid = this.mid;
            String name = this.param;
            String rid = (String) this.callback;
            Optional optional = (Optional)value;
            Intrinsics.checkNotNullParameter(presenter, "this$0");
            Intrinsics.checkNotNullParameter(hid, "$HID");
            Intrinsics.checkNotNullParameter(name, "$name");
            Intrinsics.checkNotNullParameter(rid, "$RID");
            // The Optional is not read; success alone triggers the rename.
            RoomSettingsView loadingView = presenter.view;
            if (loadingView != null) {
               loadingView.hideLoading();
            }

            // 0 renames the room in the home being edited, otherwise in the current home
            if (settingFlag == 0) {
               // Rooms are renamed in place, every one whose rid equals rid; a null home or room
               // list leaves nothing to change.
               Home settingHome = Business.INSTANCE.getMSettingHome();
               if (settingHome != null) {
                  ArrayList rooms = settingHome.getRooms();
                  if (rooms != null) {
                     Iterator iterator = rooms.iterator();

                     Intrinsics.checkNotNullExpressionValue(iterator, "rooms.iterator()");

                     while(iterator.hasNext()) {
                        Room room = (Room)iterator.next();
                        if (Intrinsics.areEqual(room.getRid(), rid)) {
                           room.setRoomName(name);
                        }
                     }
                  }
               }
            } else {
               // Same rename on the current home, for any nonzero flag.
               Home home = Business.INSTANCE.getMHome();
               if (home != null) {
                  ArrayList rooms = home.getRooms();
                  if (rooms != null) {
                     Iterator iterator = rooms.iterator();

                     Intrinsics.checkNotNullExpressionValue(iterator, "rooms.iterator()");

                     while(iterator.hasNext()) {
                        Room room = (Room)iterator.next();
                        if (Intrinsics.areEqual(room.getRid(), rid)) {
                           room.setRoomName(name);
                        }
                     }
                  }
               }
            }

            Home currentHome = Business.INSTANCE.getMHome();
            // hid was checked non-null above, so this is true only when a current home with the
            // same hid exists; the home screen is then asked to redraw.
            if (Intrinsics.areEqual(hid, currentHome != null ? currentHome.getHid() : null)) {
               EventMsg msg = EventMsgFactory.create("multi");
               ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
            }

            RoomSettingsView roomView = presenter.view;
            if (roomView != null) {
               // The view gets the new name after the cache change.
               roomView.setRoomName(name);
            }

            return;
         }
      }
   }

   /**
    * Kind 0 is used by BlePlanPresenter.
    */
   public RainDelayOrRoomNameConsumer(String mid, int addr, String param, BlePlanPresenter presenter, RainDelaySelectDialog.Duration option) {
      super();
      this.kind = 0;
      this.mid = mid;
      this.addr = addr;
      this.param = param;
      this.owner = presenter;
      this.callback = option;
   }

   /**
    * Arguments land in fields other than their names: settingFlag in addr, hid in mid, name in
    * param and rid in callback.
    */
   public RainDelayOrRoomNameConsumer(RoomSettingsPresenter presenter, int settingFlag, String hid, String name, String rid) {
      super();
      this.kind = 2;
      this.owner = presenter;
      this.addr = settingFlag;
      this.mid = hid;
      this.param = name;
      this.callback = rid;
   }

   /**
    * Kind 1 keeps argument names and field names aligned, as kind 0 does.
    */
   public RainDelayOrRoomNameConsumer(DeviceSettingPresenter presenter, String mid, int addr, String param, RainDelaySelectDialog.Duration option) {
      super();
      this.kind = 1;
      this.owner = presenter;
      this.mid = mid;
      this.addr = addr;
      this.param = param;
      this.callback = option;
   }
}
