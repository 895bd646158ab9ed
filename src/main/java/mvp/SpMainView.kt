package mvp

import app.device.mvp.LogUploadView3

/**
 * The smart-plus main screen: the log upload callbacks of LogUploadPresenter3.
 */
interface SpMainView : LogUploadView3
