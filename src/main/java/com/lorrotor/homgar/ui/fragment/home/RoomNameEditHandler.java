/*
 * Renames the room held by a RoomSettingsFragment through its RoomSettingsPresenter once the
 * EditDialog returns a name. A request is made only when the fragment has a room and the name
 * differs from that room's roomName. The hid comes from Business.getMSettingHome when the
 * fragment's type is 0, and from Business.getMHome for any other type. The Disposable returned by
 * renameRoom is stored on the fragment.
 */
package com.lorrotor.homgar.ui.fragment.home;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.Room;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.device.RoomSettingsPresenter;
import app.dialog.MiscUtils;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.UtilityHelper;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

/**
 * Result callback of the room-name EditDialog. A zero result from getTrimmedTextLength shows a hint and
 * keeps the dialog open. Otherwise the dialog closes.
 */
public final class RoomNameEditHandler extends Lambda implements Function2 {
    public final RoomSettingsFragment fragment;

    public RoomNameEditHandler(RoomSettingsFragment roomSettingsFragment) {
        super(2);
        this.fragment = roomSettingsFragment;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        invoke((EditDialog) obj, (String) obj2);
        return Unit.INSTANCE;
    }

    public final void invoke(@NotNull EditDialog editDialog, @NotNull String str) {
        if (!(MiscUtils.getTrimmedTextLength(editDialog, "dialog", str, "value", str) == 0)) {
            RoomSettingsFragment roomSettingsFragment = this.fragment;
            Room room = roomSettingsFragment.room;
            // A null room, or an unchanged name such as "Garage" for a room already named
            // "Garage", skips the request but still closes the dialog. The check uses equals, so
            // "Garage " counts as a change.
            if (room != null && !Intrinsics.areEqual(str, room.getRoomName())) {
                // Stays as this initial value when the chosen home or its hid is null, and is
                // passed to renameRoom unchanged.
                String hid = "";
                // Type 0 reads the setting home, and any other type, such as 1, reads the current
                // home. In both branches the type itself is also forwarded to renameRoom.
                if (roomSettingsFragment.type == 0) {
                    RoomSettingsPresenter presenter = roomSettingsFragment.getPresenter();
                    Home mSettingHome = Business.INSTANCE.getMSettingHome();
                    if (mSettingHome != null) {
                        String settingHid = mSettingHome.getHid();
                        if (settingHid != null) {
                            hid = settingHid;
                        }
                    }
                    String rid = room.getRid();
                    roomSettingsFragment.disposable = presenter.renameRoom(roomSettingsFragment.type, hid, rid, str);
                } else {
                    RoomSettingsPresenter presenter2 = roomSettingsFragment.getPresenter();
                    Home mHome = Business.INSTANCE.getMHome();
                    if (mHome != null) {
                        String homeHid = mHome.getHid();
                        if (homeHid != null) {
                            hid = homeHid;
                        }
                    }
                    String rid = room.getRid();
                    roomSettingsFragment.disposable = presenter2.renameRoom(roomSettingsFragment.type, hid, rid, str);
                }
            }
            // The dialog closes as soon as renameRoom returns, without waiting for the request's
            // result.
            editDialog.dismiss();
            return;
        }
        UtilityHelper.dispatchResult(TextManager.Companion, StringKey.ROOM_MANAGEMENT_ROOM_NAME_HINT);
    }
}
