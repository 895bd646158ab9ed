package mvp

import app.device.mvp.PushIdView

/**
 * The smart-plus main screen: the log upload callbacks of PushIdPresenter.
 */
interface SpMainView : PushIdView
