package app.device.mvp

/**
 * What DeviceStylePresenter reports to its screen (HIS019WRF_V3StyleFragment, through
 * HIS019WRF_V3StyleView): the uploaded background's address (UrlView.loadUrl, from UrlCallback)
 * and the saved style (onStyleUpdated, from DeviceUpdateHandler).
 */
interface DeviceStyleView : UrlView {
    fun onStyleUpdated()
}
