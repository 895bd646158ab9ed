/*
 * RxJava Consumer class that holds three different success handlers, chosen by type. Type 0 stores
 * a BLE sub-device's synced attributes into its main device. Type 1 adds a newly created room to a
 * home. Any other type applies a sub-device deletion. Each branch casts first, second and third to
 * the types it expects, so the constructor arguments must match the chosen type or accept throws
 * ClassCastException. The branches update Business state, persist it through a dispatcher or
 * helper, and may post UPDATE_HOME_FRAGMENT or UPDATE_HOME. They notify the view if one is
 * attached.
 */
package app.device;

import app.device.mvp.BleAutoDeviceView;
import app.device.mvp.RoomCreateView;
import app.device.mvp.SettingsView;
import app.dispatch2.EventMsgFactory;
import app.device.callback.DeviceHomeDispatcher;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.request.DeleteSubDeviceInfo;
import com.lorrotor.homgar.api.http.response.AddRoomResponse;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.BleDeviceInfo;
import com.lorrotor.homgar.bean.DeviceAttribute;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.Room;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;
import io.reactivex.functions.Consumer;
import app.ui.adapter.ViewUtilsKt;
import app.ui.adapter.UtilityHelper;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import app.base.BasePresenter;

public final class DeviceOperationConsumer implements Consumer {
    /**
     * Selects the branch in accept: 0, 1, or anything else.
     */
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * Extra int for the branch: a list index for type 0, a target flag for type 1, and the
     * sub-device index for the others.
     */
    public final int number;

    /**
     * The last int is the type and the fourth argument is number, so the two ints must not be
     * swapped.
     */
    public DeviceOperationConsumer(Object obj, Object obj2, Object obj3, int i, int i2) {
        this.type = i2;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.number = i;
    }

    @Override
    public final void accept(Object obj) {
        int type = this.type;
        String empty = "";
        switch (type) {
            // first is the SubDevice, second the BleDeviceInfo, third the BleDevicePresenter. The
            // response Optional is not read.
            case 0: {
                SubDevice sub = (SubDevice) this.first;
                BleDeviceInfo bleDeviceInfo = (BleDeviceInfo) this.second;
                BasePresenter presenter = (BleDevicePresenter) this.third;
                int index = this.number;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(sub, "$sub");
                Intrinsics.checkNotNullParameter(bleDeviceInfo, "$bleDeviceInfo");
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Business business = Business.INSTANCE;
                String mid = sub.getMid();
                // A null mid is looked up as the empty string instead of null.
                MainDevice mainDevice = business.getMainDevice(mid != null ? mid : empty);
                if (mainDevice != null) {
                    ArrayList<DeviceAttribute> attributeList = bleDeviceInfo.getAttributeList();
                    // The synced attribute list must be non-null, or this throws before anything
                    // is saved.
                    Intrinsics.checkNotNull(attributeList);
                    sub.setAttributeKv(attributeList);
                    mainDevice.setSubDevice(sub);
                    // The main device is persisted first and then replaced in the in-memory
                    // Business state.
                    new DeviceHomeDispatcher(2).saveMainDevice(mainDevice);
                    business.updateMainDevice(mainDevice);
                }
                // The view is told about the sync even when no main device was found.
                BleAutoDeviceView bleAutoDeviceView = (BleAutoDeviceView) presenter.view;
                if (bleAutoDeviceView != null) {
                    String did = bleDeviceInfo.getDid();
                    Intrinsics.checkNotNull(did);
                    bleAutoDeviceView.onSubDeviceSynced(index, did);
                }
                return;
            }
            // first is the RoomCreatePresenter, second the home id, third the room name, and
            // number the flag.
            case 1: {
                RoomCreatePresenter presenter = (RoomCreatePresenter) this.first;
                String hid = (String) this.second;
                String roomName = (String) this.third;
                int flag = this.number;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(hid, "$HID");
                Intrinsics.checkNotNullParameter(roomName, "$roomName");
                RoomCreateView roomCreateView = (RoomCreateView) presenter.view;
                if (roomCreateView != null) {
                    roomCreateView.hideLoading();
                }
                AddRoomResponse response = (AddRoomResponse) optional.get();
                // The room takes its id from the server reply, with an empty fourth field.
                Room room = new Room(hid, response.getRid(), roomName, "");
                // A flag of 0 adds the room to the home being edited in settings, otherwise to the current home.
                if (flag == 0) {
                    Business business = Business.INSTANCE;
                    Home settingHome = business.getMSettingHome();
                    if (settingHome != null) {
                        // The home takes the server's new version so later version checks line up.
                        settingHome.setHomeVersion(response.getHomeVersion());
                    }
                    Home settingHome1 = business.getMSettingHome();
                    // An existing rooms list is appended to. A home with null rooms gets a new
                    // one-element list, for example [room].
                    if ((settingHome1 != null ? settingHome1.getRooms() : null) != null) {
                        Home settingHome2 = business.getMSettingHome();
                        if (settingHome2 != null) {
                            ArrayList<Room> rooms = settingHome2.getRooms();
                            if (rooms != null) {
                                rooms.add(room);
                            }
                        }
                    } else {
                        ArrayList<Room> list = new ArrayList<>();
                        list.add(room);
                        Home settingHome2 = business.getMSettingHome();
                        if (settingHome2 != null) {
                            settingHome2.setRooms(list);
                        }
                    }
                    Home settingHome2 = business.getMSettingHome();
                    if (settingHome2 != null) {
                        presenter.helper.saveHome(settingHome2);
                    }
                    Home home = business.getMHome();
                    String currentHid = home != null ? home.getHid() : null;
                    Home settingHome3 = business.getMSettingHome();
                    // When the edited home is also the current one, the current reference is
                    // replaced and the home screen is refreshed. Otherwise there is no refresh.
                    if (Intrinsics.areEqual(currentHid, settingHome3 != null ? settingHome3.getHid() : null)) {
                        business.setMHome(business.getMSettingHome());
                        EventMsg msg = new EventMsg();
                        msg.setMode("multi");
                        ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                    }
                } else {
                    Business business = Business.INSTANCE;
                    Home home = business.getMHome();
                    if (home != null) {
                        home.setHomeVersion(response.getHomeVersion());
                    }
                    Home home1 = business.getMHome();
                    if ((home1 != null ? home1.getRooms() : null) != null) {
                        Home home2 = business.getMHome();
                        if (home2 != null) {
                            ArrayList<Room> rooms = home2.getRooms();
                            if (rooms != null) {
                                rooms.add(room);
                            }
                        }
                    } else {
                        ArrayList<Room> list = new ArrayList<>();
                        list.add(room);
                        Home home2 = business.getMHome();
                        if (home2 != null) {
                            home2.setRooms(list);
                        }
                    }
                    Home home2 = business.getMHome();
                    if (home2 != null) {
                        presenter.helper.saveHome(home2);
                    }
                    EventMsg msg = EventMsgFactory.withMode("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                }
                // The view hears of the new room on both paths.
                RoomCreateView roomCreateView2 = (RoomCreateView) presenter.view;
                if (roomCreateView2 != null) {
                    roomCreateView2.onRoomCreated();
                }
                return;
            }
            // first is the DeviceActionPresenter, second the main device id, third the
            // DeleteSubDeviceInfo, and number the index passed to removeSubDevice.
            default: {
                DeviceActionPresenter presenter = (DeviceActionPresenter) this.first;
                String mid = (String) this.second;
                DeleteSubDeviceInfo deleteSubDevice = (DeleteSubDeviceInfo) this.third;
                int index = this.number;
                Optional optional = (Optional) obj;
                Intrinsics.checkNotNullParameter(presenter, "this$0");
                Intrinsics.checkNotNullParameter(mid, "$MID");
                Intrinsics.checkNotNullParameter(deleteSubDevice, "$deleteSubDevice");
                SettingsView settingsView = (SettingsView) presenter.view;
                if (settingsView != null) {
                    settingsView.hideLoading();
                }
                ParamVerResponse response = (ParamVerResponse) optional.get();
                Business business = Business.INSTANCE;
                Home home = business.getMHome();
                // The local home is only patched when it is exactly one version behind the server.
                boolean versionMatches;
                if (home != null) {
                    // Example: a server version of 8 with a local version of 7 patches in place. A
                    // local version of 5, or a null one, falls through to a full reload.
                    long previousVersion = response.getHomeVersion() - 1L;
                    Long homeVersion = home.getHomeVersion();
                    versionMatches = homeVersion != null && previousVersion == homeVersion.longValue();
                } else {
                    versionMatches = false;
                }
                if (versionMatches) {
                    MainDevice mainDevice = business.getMainDevice(mid);
                    if (mainDevice != null) {
                        int size = deleteSubDevice.getResultSubDevices().size();
                        // Each sub-device returned by the server is written into the main device
                        // before the deleted one is removed.
                        for (int i = 0; i < size; i++) {
                            Object subDevice = deleteSubDevice.getResultSubDevices().get(i);
                            Intrinsics.checkNotNullExpressionValue(subDevice, "deleteSubDevice.resultSubDevices[index]");
                            mainDevice.setSubDevice((SubDevice) subDevice);
                        }
                        mainDevice.removeSubDevice(mid, index);
                        Business.INSTANCE.updateMainDevice(mainDevice);
                        presenter.requestGate.saveMainDevice(mainDevice);
                    }
                    // The current home's version moves to the server's, so the next change's check
                    // compares against it.
                    Business.INSTANCE.updateCurrentHomeParamVer(response.getHomeVersion());
                    EventMsg msg = new EventMsg();
                    msg.setMode("multi");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME_FRAGMENT, msg);
                } else {
                    // When the versions are out of step, HomeFragment is asked to reload the home
                    // instead of patching it.
                    EventMsg msg = UtilityHelper.createEventMsg("HomeFragment");
                    ViewUtilsKt.setActionAndPost(msg, Action.UPDATE_HOME, msg);
                }
                // The view is notified on both paths.
                SettingsView settingsView2 = (SettingsView) presenter.view;
                if (settingsView2 != null) {
                    settingsView2.onSubDeviceDeleted();
                }
                return;
            }
        }
    }
}
