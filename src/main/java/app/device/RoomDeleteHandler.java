/*
 * Success callback for a room-delete request. It hides loading, then uses mode to pick which home
 * to patch: the settings home for mode 0, or the current home for any other mode. The chosen home
 * is patched only when its version is exactly one below the reply's. Patching removes every room
 * whose rid equals the deleted id, stamps the reply's version, posts an update message and saves
 * the home through LocalDataStore. Finally the view is told to remove the room at the captured
 * position.
 */
package app.device;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.response.ParamVerResponse;
import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.Room;
import com.lorrotor.homgar.msg.Action;
import com.lorrotor.homgar.msg.EventMsg;

import java.util.ArrayList;

import app.data.store.LocalDataStore;
import app.device.mvp.RoomManagementView;
import app.dispatch2.EventMsgFactory;
import app.text.Logger;
import app.ui.adapter.UtilityHelper;
import app.ui.adapter.ViewUtilsKt;
import io.reactivex.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;
import org.greenrobot.eventbus.EventBus;

public final class RoomDeleteHandler implements Consumer {
    public final RoomPresenter owner;
    public final int mode;
    public final String roomId;
    public final int homeVersion;
    @Override
    public final void accept(Object obj) {
        RoomPresenter this$0 = owner;
        int mode = this.mode;
        String RID = roomId;
        int newHomeVersion = homeVersion;
        Optional resp = (Optional)obj;

        // RID must be non-null. That also guarantees a room with a null rid never matches in the
        // loops below.
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(RID, "$RID");

        RoomManagementView view = (RoomManagementView)this$0.view;
        if (view != null) {
            view.hideLoading();
        }

        ParamVerResponse it = (ParamVerResponse)resp.get();

        Business business = Business.INSTANCE;
        boolean versionMatches = false;
        // Mode 0 edits the settings home. A version mismatch here posts nothing and leaves that
        // home untouched, so only the view callback at the end runs.
        if (mode == 0) {
            Home home = business.getMSettingHome();
            if (home != null) {
                long newVersion = it.getHomeVersion() - 1L;
                Long currentVersion = home.getHomeVersion();
                // For example, a local 7 and a reply of 8 match, while a reply of 9 does not.
                if (currentVersion != null && newVersion == currentVersion) {
                    versionMatches = true;
                }
            }

            if (versionMatches) {
                int i = 0;
                // The home and the room count are re-read on every pass, because removing a room
                // shrinks the list. After a removal, i is not advanced, so the room that slid into
                // slot i is checked next. For example, rooms [a, X, X, b] with RID X: at i = 1 the
                // list becomes [a, X, b], then [a, b], and b is checked at 1. i then reaches 2 and
                // the loop stops, so all matches are gone.
                while (true) {
                    int roomCount = 0;
                    Home mSettingHome = business.getMSettingHome();
                    if (mSettingHome != null) {
                        ArrayList<Room> rooms = mSettingHome.getRooms();
                        if (rooms != null) {
                            roomCount = rooms.size();
                        }
                    }

                    if (i < roomCount) {
                        Home settingHome = business.getMSettingHome();
                        ArrayList<Room> currentRooms = settingHome != null ? settingHome.getRooms() : null;
                        String rid = null;
                        if (currentRooms != null) {
                            Room room = currentRooms.get(i);
                            // Null room entries leave rid null, so they are stepped over.
                            if (room != null) {
                                rid = room.getRid();
                            }
                        }

                        if (Intrinsics.areEqual(rid, RID)) {
                            Home home2 = business.getMSettingHome();
                            if (home2 != null) {
                                ArrayList<Room> rooms = home2.getRooms();

                                if (rooms != null) {
                                    rooms.remove(i);
                                }
                            }

                            // Logs each removal with its index through logError.
                            Logger.instance.logError(this$0.tag, "deleteRoom, RID:" + RID + ", index:" + i);

                            continue;
                        }

                        i++;
                        continue;
                    }

                    break;
                }

                Home homeSettings = business.getMSettingHome();
                if (homeSettings != null) {
                    // The new version is stamped only after all removals, so the local version now
                    // equals the reply's.
                    homeSettings.setHomeVersion(it.getHomeVersion());
                }

                Home mHome = business.getMHome();

                String mHomeHID = mHome != null ? mHome.getHid() : null;
                Home currentSettingHome = business.getMSettingHome();
                // If the current home has the same hid, the settings home object is passed to
                // setMHome and the home screen is told to update. areEqual treats two nulls as
                // equal, so a null hid on both sides also takes this path.
                if (Intrinsics.areEqual(mHomeHID, currentSettingHome != null ? currentSettingHome.getHid() : null)) {
                    business.setMHome(business.getMSettingHome());
                    EventMsg eventMsg = new EventMsg();
                    eventMsg.setMode("multi");
                    ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME_FRAGMENT, eventMsg);
                    Logger.instance.logError(this$0.tag, "deleteRoom, UPDATE_HOME_FRAGMENT");
                }

                Home settingHome = business.getMSettingHome();

                if (settingHome != null) {
                    // The settings home is persisted whether or not it also became the current
                    // home.
                    LocalDataStore.saveHome(settingHome);
                }
            }
        } else {
            // Any non-zero mode edits the current home with the same version rule. Here a mismatch
            // posts UPDATE_HOME to HomeFragment to request a refresh.
            Home mHome = business.getMHome();
            if (mHome != null) {
                long newVersion = it.getHomeVersion() - 1L;
                Long currentVersion = mHome.getHomeVersion();
                if (currentVersion != null && newVersion == currentVersion) {
                    versionMatches = true;
                }
            }

            if (versionMatches) {
                int i = 0;
                // This is the same removal loop as in mode 0, reading the current home each pass
                // and without logging each removal.
                while (true) {
                    int roomCount = 0;
                    Home oldHome = business.getMHome();
                    if (oldHome != null) {
                        ArrayList<Room> rooms = oldHome.getRooms();
                        if (rooms != null) {
                            roomCount = rooms.size();
                        }
                    }

                    if (i < roomCount) {
                        Home currentHome = business.getMHome();
                        ArrayList<Room> currentRooms = currentHome != null ? currentHome.getRooms() : null;
                        String rid = null;
                        if (currentRooms != null) {
                            Room room = currentRooms.get(i);
                            if (room != null) {
                                rid = room.getRid();
                            }
                        }

                        if (Intrinsics.areEqual(rid, RID)) {
                            Home homeToEdit = business.getMHome();
                            if (homeToEdit != null) {
                                ArrayList<Room> rooms = homeToEdit.getRooms();
                                if (rooms != null) {
                                    rooms.remove(i);
                                }
                            }

                            continue;
                        }

                        i++;
                        continue;
                    }

                    break;
                }

                Home updatedHome = business.getMHome();
                if (updatedHome != null) {
                    updatedHome.setHomeVersion(it.getHomeVersion());
                }

                // The message is built with createModeMsg and posted on the default EventBus.
                EventMsg eventMsg = EventMsgFactory.createModeMsg("multi");
                eventMsg.setAction(Action.UPDATE_HOME_FRAGMENT);
                EventBus.getDefault().post(eventMsg);
                Home savedHome = business.getMHome();
                if (savedHome != null) {
                    LocalDataStore.saveHome(savedHome);
                }
            } else {
                EventMsg eventMsg = UtilityHelper.createEventMsg("HomeFragment");
                ViewUtilsKt.setActionAndPost(eventMsg, Action.UPDATE_HOME, eventMsg);
            }
        }

        RoomManagementView presenterView = (RoomManagementView)this$0.view;
        if (presenterView != null) {
            // Runs on every path and passes the list position given to deleteRoom (the constructor's
            // last argument), not anything from the response.
            presenterView.removeRoom(newHomeVersion);
        }
    }

    /**
     * No checks run here. A null roomId surfaces only in accept.
     */
    public RoomDeleteHandler(final RoomPresenter owner, final int mode, final String roomId, final int homeVersion) {
        this.owner = owner;
        this.mode = mode;
        this.roomId = roomId;
        this.homeVersion = homeVersion;

    }
}
