package contract

import app.device.mvp.LogUploadView

/**
 * The callbacks of AccountSettingsFragment for its presenter (LogUploadPresenter, whose handlers
 * report through LogUploadView: a saved setting redraws the profile photo).
 */
interface AccountSettingsView : LogUploadView {
    fun logout()

    fun onSetNicknameSuccess()

    fun refreshProfilePhoto()

    fun openUrl(url: String)

    override fun refreshView() = refreshProfilePhoto()
}
