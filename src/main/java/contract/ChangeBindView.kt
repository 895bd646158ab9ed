package contract

import app.base.BaseView

/**
 * The callbacks of ChangeBindFragment for its presenter.
 */
interface ChangeBindView : BaseView {
    fun showBindFragment(tmpSign: String)
}
