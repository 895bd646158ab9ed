package app.device.mvp

import app.base.BaseView

/**
 * The callbacks of HIS019WRF_V3StyleFragment for its presenter.
 */
interface HIS019WRF_V3StyleView : BaseView {
    fun onFilePathSelected(filePath: String)
}
