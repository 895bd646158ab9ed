package app.device.mvp

import app.base.BaseView

/**
 * The callbacks of RoomManagementFragment for its presenter.
 */
interface RoomManagementView : BaseView {
    fun removeRoom(position: Int)
}
