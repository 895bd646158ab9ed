package app.device.mvp;

import app.base.BaseView;

/**
 * Room settings callbacks: saved, or an error with a message.
 */
public interface RoomSettingsView extends BaseView {
    void onRoomSaved();

    void onRoomError(String message);
}
