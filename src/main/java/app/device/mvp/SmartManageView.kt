package app.device.mvp

import app.base.BaseView

/**
 * The callbacks of SpSmartManageFragment for its presenter.
 */
interface SmartManageView : BaseView {
    fun onViewDestroyed()
}
