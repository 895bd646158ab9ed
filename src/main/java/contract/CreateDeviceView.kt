package contract

import app.base.BaseView

/**
 * The callbacks of VD201CreateFragment for its presenter.
 */
interface CreateDeviceView : BaseView {
    fun onDeviceCreated(addr: Int)
}
