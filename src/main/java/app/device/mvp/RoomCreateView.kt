package app.device.mvp

import app.base.BaseView

/**
 * The callbacks of CreateRoomFragment, SpCreateRoomFragment for its presenter.
 */
interface RoomCreateView : BaseView {
    fun onRoomCreated() {
    }
}
