/*
 * Handles the confirm action of a room-name EditDialog. A blank entry shows a hint and leaves the
 * dialog open. Otherwise, when the fragment has a room and the new name differs, it asks the
 * presenter to rename the room under a home id and keeps the returned disposable on the fragment,
 * then closes the dialog. A homeType of 0 takes the hid from the settings home; any other value
 * takes it from the current home.
 */
package com.lorrotor.homgar.smartPlus.ui.fragment;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.Room;
import com.lorrotor.homgar.ui.widget.dialog.EditDialog;

import app.device.RoomSettingsPresenter;

import app.dialog.MiscUtils;

import text.StringKey;
import app.text.TextManager;

import app.ui.adapter.UtilityHelper;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SpRoomRenameListener extends Lambda implements Function2 {

    public final SpRoomSettingsFragment fragment;

    public SpRoomRenameListener(SpRoomSettingsFragment spRoomSettingsFragment) {
        // Arity 2 matches Function2: the dialog and the entered text.
        super(2);
        this.fragment = spRoomSettingsFragment;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        EditDialog dialog = (EditDialog) obj;
        String value = (String) obj2;
        // Checks both parameters and yields the length of the entered name
        if (MiscUtils.getTrimmedTextLength(dialog, "dialog", value, "value", value) == 0) {
            // The lookup is given the CREATE_HOME_EDIT_HINT key, and dismiss is never reached on
            // this path, so the user can edit and retry.
            UtilityHelper.dispatchResult(TextManager.lookup, StringKey.CREATE_HOME_EDIT_HINT);
        } else {
            SpRoomSettingsFragment spRoomSettingsFragment = this.fragment;
            Room room = spRoomSettingsFragment.room;
            // A null room or an unchanged name, such as "Kitchen" for a room already named
            // "Kitchen", skips the request but still reaches dismiss below.
            if (room != null && (Intrinsics.areEqual(value, room.getRoomName()) ^ true)) {
                int i = spRoomSettingsFragment.homeType;
                // This empty fallback stays when no home is set or its hid is null.
                String str = "";
                if (i == 0) {
                    RoomSettingsPresenter presenter = spRoomSettingsFragment.getPresenter();
                    Home mSettingHome = Business.INSTANCE.getMSettingHome();
                    if (mSettingHome != null) {
                        str = mSettingHome.getHid();
                        if (str == null) {
                            str = "";
                        }
                    }
                    // Replaces whatever disposable the fragment held before with the subscription
                    // for this request.
                    spRoomSettingsFragment.disposable = presenter.renameRoom(spRoomSettingsFragment.homeType, str, room.getRid(), value);
                } else {
                    RoomSettingsPresenter presenter2 = spRoomSettingsFragment.getPresenter();
                    Home mHome = Business.INSTANCE.getMHome();
                    if (mHome != null) {
                        str = mHome.getHid();
                        if (str == null) {
                            str = "";
                        }
                    }
                    spRoomSettingsFragment.disposable = presenter2.renameRoom(spRoomSettingsFragment.homeType, str, room.getRid(), value);
                }
            }
            // Reached for every non-blank entry, whether or not a rename was sent.
            dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
