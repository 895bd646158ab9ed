package app.device.mvp;

import app.base.BaseView;

/**
 * What RoomCreatePresenter reports to the screen that creates a room.
 */
public interface RoomCreateCallback extends BaseView {}
