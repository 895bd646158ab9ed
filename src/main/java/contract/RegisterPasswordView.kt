package contract

import app.base.BaseView

/**
 * The callbacks of RegisterPasswordFragment for its presenter.
 */
interface RegisterPasswordView : BaseView {
    fun onRegisterSuccess()

    /** What the register handler calls once the account is stored. */
    fun onAccountSaved() = onRegisterSuccess()
}
