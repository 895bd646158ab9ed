package mvp

import app.base.BaseView

/**
 * The callbacks of SpMainFragment for its presenter.
 */
interface SpMainView : BaseView {
    fun refreshData()

    fun sendLogNotice()
}
