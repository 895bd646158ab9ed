package contract

import app.device.mvp.ClientView

/**
 * The callbacks of ChangeBindFragment for its presenter (ChangeBindPresenter, whose handlers report
 * through ClientView: the password check's temporary sign arrives as showClientId).
 */
interface ChangeBindView : ClientView {
    fun showBindFragment(tmpSign: String)

    override fun showClientId(clientId: String?) = showBindFragment(clientId ?: "")
}
