package presenters

import app.base.BasePresenter
import app.base.BaseView

/**
 * The VD201 module link screen's presenter. The screen edits the links itself and saves them on
 * its style screens, so the presenter only holds the attached view.
 */
class VD201LinkPresenter : BasePresenter<BaseView>()
