package app.device.mvp;

import app.base.BaseView;

/**
 * Room settings callbacks: the room was saved (home/RoomSettingsFragment names it notifyHomeUpdate,
 * SpRoomSettingsFragment onSaveFinished), and the new name to show.
 */
public interface RoomSettingsView extends BaseView {
    void setRoomName(String name);

    default void onRoomUpdated() { notifyHomeUpdate(); }

    default void notifyHomeUpdate() { onSaveFinished(); }

    default void onSaveFinished() { }
}
