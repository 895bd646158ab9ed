package presenter

import app.base.BasePresenter
import app.base.BaseView

/**
 * The home invitation list's presenter. The screen reads the stored invitation notices itself, so
 * the presenter only holds the attached view.
 */
class InvitationPresenter : BasePresenter<BaseView>()
