package views

import app.base.BaseView

/**
 * The callbacks of BindInfoFragment for its presenter.
 */
interface BindInfoView : BaseView {
    fun OnBackPressed()
}
