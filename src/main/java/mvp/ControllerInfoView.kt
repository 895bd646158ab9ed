package mvp

import app.base.BaseView

/**
 * The callbacks of ControllerInformationFragment for its presenter.
 */
interface ControllerInfoView : BaseView {
    fun recordSyncTime()
}
