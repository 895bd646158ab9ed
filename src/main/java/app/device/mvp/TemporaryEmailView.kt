package app.device.mvp

import app.base.BaseView

/**
 * The callbacks of TemporaryEmailAddressFragment for its presenter.
 */
interface TemporaryEmailView : BaseView {
    fun goBackToSettings()
}
