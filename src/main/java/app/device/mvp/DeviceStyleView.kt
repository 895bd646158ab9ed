package app.device.mvp

import app.base.BaseView

/**
 * The callbacks of HTP115FRFStyleFragment, HCS999FRFStyleFragment for its presenter.
 */
interface DeviceStyleView : BaseView {
    fun onSaveSuccess() {
    }

    fun onBackgroundPicked(filePath: String) {
    }

    fun onRetry() {
    }
}
