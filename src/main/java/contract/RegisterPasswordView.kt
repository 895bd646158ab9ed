package contract

import app.base.BaseView

/**
 * The callbacks of RegisterPasswordFragment for its presenter.
 */
interface RegisterPasswordView : BaseView {
    fun onRegisterSuccess()
}
