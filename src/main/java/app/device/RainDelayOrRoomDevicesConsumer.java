/*
 * Applies the server's answer to one of two settings saves and then tells the screen: a rain-delay
 * param on a sub device (type 0) or a room's device list (type 1). Type 0 patches the sub device
 * only when the returned home version is exactly one above the cached one; otherwise it asks
 * HomeFragment for a full update. Type 1 always adopts the returned home version, replaces the
 * matching room in either the home being edited or the current home, and saves that home through
 * LocalDataStore. The constructor that is used fixes type, which decides how id, payload, param
 * and index are read.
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
import app.data.store.LocalDataStore;
import app.device.mvp.ParamUpdateView;
import app.device.mvp.RoomSettingsView;
import app.dispatch2.EventMsgFactory;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import app.base.BasePresenter;

import java.util.ArrayList;
import java.util.Objects;
import io.reactivex.functions.Consumer;

public final class RainDelayOrRoomDevicesConsumer implements Consumer {
    public final int type;
    public final BasePresenter presenter;
    /**
     * Type 0: the main device id; type 1: the id passed as the first Room constructor argument.
     */
    public final String id;
    /**
     * Type 0 holds a RainDelaySelectDialog.Duration and type 1 the Room being changed; accept
     * casts it by type.
     */
    public final Object payload;
    /**
     * Type 0: the new sub-device param; type 1: the device list given to the rebuilt Room.
     */
    public final String param;
    /**
     * Type 0: the sub-device address; type 1: 0 to change the home being edited, any other value
     * to change the current home.
     */
    public final int index;

    public RainDelayOrRoomDevicesConsumer(DeviceSettingsPresenter deviceSettingsPresenter, String str, int i2, String str2, RainDelaySelectDialog.Duration duration) {
        this.type = 0;
        this.presenter = deviceSettingsPresenter;
        this.id = str;
        this.index = i2;
        this.param = str2;
        this.payload = duration;
    }

    public RainDelayOrRoomDevicesConsumer(RoomSettingsPresenter roomSettingsPresenter, String str, Room room2, String str2, int i2) {
        this.type = 1;
        this.presenter = roomSettingsPresenter;
        this.id = str;
        this.payload = room2;
        this.param = str2;
        this.index = i2;
    }

    @Override
    public final void accept(Object output) {
        // type was fixed by the constructor; 0 is the rain-delay save, and any other value is the
        // room devices save.
        switch (this.type) {
            case 0: {
                DeviceSettingsPresenter deviceSettingsPresenter = (DeviceSettingsPresenter) this.presenter;
                String str = this.id;
                int i2 = this.index;
                String str2 = this.param;
                RainDelaySelectDialog.Duration duration = (RainDelaySelectDialog.Duration) this.payload;
                Optional optional = (Optional) output;
                ParamUpdateView deviceSettingsView = deviceSettingsPresenter.view;
                if (deviceSettingsView != null) {
                    deviceSettingsView.hideLoading();
                }
                // get() is cast straight to ParamVerResponse, and its home version drives the
                // check below.
                ParamVerResponse paramVerResponse = (ParamVerResponse) optional.get();
                Business instance = Business.INSTANCE;
                Home mHome = instance.getMHome();
                // i3 starts at 1 and is cleared unless a cached home exists whose version equals
                // the response's minus one; for example, cached 7 with response 8 keeps it, while
                // cached 7 with response 9, or a null version, clears it.
                int i3 = 1;
                if (mHome != null) {
                    Long homeVersion = mHome.getHomeVersion();
                    long homeVersion2 = paramVerResponse.getHomeVersion() - 1L;
                    if (homeVersion == null || homeVersion.longValue() != homeVersion2) {
                        i3 = 0;
                    }
                } else {
                    i3 = 0;
                }
                if (i3 != 0) {
                    MainDevice mainDevice = instance.getMainDevice(str);
                    SubDevice subDevice = instance.getSubDevice(str, i2);
                    if (subDevice != null) {
                        // The param is set on the sub device read from Business even when its main
                        // device is missing; only the write-back below needs both.
                        subDevice.setParam(str2);
                    }
                    if (!(mainDevice == null || subDevice == null)) {
                        mainDevice.setSubDevice(subDevice);
                        // The loader saves the patched main device before
                        // business.updateMainDevice runs.
                        deviceSettingsPresenter.loader.saveMainDevice(mainDevice);
                        instance.updateMainDevice(mainDevice);
                    }
                    // The loader saves the home only when this call returns one.
                    Home updatedHome = UtilityHelper.updateParamVerAndGetHome(paramVerResponse, instance);
                    if (updatedHome != null) {
                        deviceSettingsPresenter.loader.saveHome(updatedHome);
                    }
                    EventMsg create = EventMsgFactory.create("multi");
                    ViewUtilsKt.setActionAndPost(create, Action.UPDATE_HOME_FRAGMENT, create);
                } else {
                    // Without a one-step version match nothing is patched locally, and
                    // HomeFragment is asked to update the whole home.
                    EventMsg createTargetMsg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(createTargetMsg, Action.UPDATE_HOME, createTargetMsg);
                }
                ParamUpdateView deviceSettingsView2 = deviceSettingsPresenter.view;
                if (deviceSettingsView2 != null) {
                    // onUpdated receives the Duration chosen in the dialog on both paths.
                    deviceSettingsView2.onUpdated(duration);
                }
                return;
            }
            default: {
                RoomSettingsPresenter roomSettingsPresenter = (RoomSettingsPresenter) this.presenter;
                String str = this.id;
                Room room = (Room) this.payload;
                String devs = this.param;
                int i2 = this.index;
                Optional optional = (Optional) output;
                RoomSettingsView roomSettingsView = roomSettingsPresenter.view;
                if (roomSettingsView != null) {
                    roomSettingsView.hideLoading();
                }
                ParamVerResponse paramVerResponse = (ParamVerResponse) optional.get();
                // The rebuilt room keeps the old rid and name and takes the id and the new device
                // list.
                Room updatedRoom = new Room(str, room.getRid(), room.getRoomName(), devs);
                // Index 0 updates the home being edited in settings, any other the current home
                if (i2 == 0) {
                    Business business = Business.INSTANCE;
                    Home mSettingHome = business.getMSettingHome();
                    if (mSettingHome != null) {
                        // The returned home version is adopted without the one-step check that
                        // type 0 uses.
                        mSettingHome.setHomeVersion(paramVerResponse.getHomeVersion());
                    }
                    Home mSettingHome1 = business.getMSettingHome();
                    ArrayList<Room> rooms = mSettingHome1 != null ? mSettingHome1.getRooms() : null;
                    if (rooms != null && !rooms.isEmpty()) {
                        int size = rooms.size();
                        // There is no break, so every room whose rid matches is replaced by the
                        // same rebuilt object.
                        for (int i3 = 0; i3 < size; i3++) {
                            if (Objects.equals(rooms.get(i3).getRid(), updatedRoom.getRid())) {
                                rooms.set(i3, updatedRoom);
                            }
                        }
                        Home mSettingHome2 = Business.INSTANCE.getMSettingHome();
                        if (mSettingHome2 != null) {
                            // The changed list is set back on the home, which is read afresh from
                            // Business.
                            mSettingHome2.setRooms(rooms);
                        }
                    }
                    Business business1 = Business.INSTANCE;
                    Home mSettingHome2 = business1.getMSettingHome();
                    if (mSettingHome2 != null) {
                        LocalDataStore.saveHome(mSettingHome2);
                    }
                    Home currentHome = business1.getMHome();
                    String hid = currentHome != null ? currentHome.getHid() : null;
                    Home mSettingHome3 = business1.getMSettingHome();
                    // Objects.equals counts two nulls as equal, so this also runs when neither hid
                    // is known.
                    if (Objects.equals(hid, mSettingHome3 != null ? mSettingHome3.getHid() : null)) {
                        // The current home is replaced by the edited one, and the home screen is
                        // asked to redraw.
                        business1.setMHome(business1.getMSettingHome());
                        EventMsg eventMsg = new EventMsg();
                        eventMsg.setMode("multi");
                        ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                    }
                } else {
                    // Current-home path: the version, room and save steps repeat on getMHome, and
                    // no home event is posted.
                    Business business = Business.INSTANCE;
                    Home currentHome = business.getMHome();
                    if (currentHome != null) {
                        currentHome.setHomeVersion(paramVerResponse.getHomeVersion());
                    }
                    Home currentHome1 = business.getMHome();
                    ArrayList<Room> list = currentHome1 != null ? currentHome1.getRooms() : null;
                    if (list != null && !list.isEmpty()) {
                        int size = list.size();
                        for (int i3 = 0; i3 < size; i3++) {
                            if (Objects.equals(list.get(i3).getRid(), updatedRoom.getRid())) {
                                list.set(i3, updatedRoom);
                            }
                        }
                        Home currentHome2 = Business.INSTANCE.getMHome();
                        if (currentHome2 != null) {
                            currentHome2.setRooms(list);
                        }
                    }
                    Home currentHome2 = Business.INSTANCE.getMHome();
                    if (currentHome2 != null) {
                        LocalDataStore.saveHome(currentHome2);
                    }
                }
                RoomSettingsView roomSettingsView2 = roomSettingsPresenter.view;
                if (roomSettingsView2 != null) {
                    // Runs after either branch, once the cache has been changed.
                    roomSettingsView2.onRoomUpdated();
                }
                return;
            }
        }
    }
}
