package contract

import app.base.BaseView

/**
 * The callbacks of AddSubDeviceStepFragment for its presenter.
 */
interface SubDeviceStepView : BaseView {
    fun goToAddSubDevice(connTime: Int)

    fun onSearchResult(mid: String, searchStr: String)

    fun onSearchEmpty()
}
