package contract

import app.base.BaseView

/**
 * The callbacks of AccountSettingsFragment for its presenter.
 */
interface AccountSettingsView : BaseView {
    fun logout()

    fun onSetNicknameSuccess()

    fun refreshProfilePhoto()

    fun openUrl(url: String)
}
