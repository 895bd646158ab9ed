package app.device.mvp

import app.base.BaseView

/**
 * The callbacks of HTV113FRF_V4PortFragment for its presenter.
 */
interface DeviceModeView : BaseView {
    /** A port mode was set (SubDevicePortConsumer): the screen notes the operation time. */
    fun onDeviceModeSet()
}
