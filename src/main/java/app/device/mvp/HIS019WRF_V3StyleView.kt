package app.device.mvp

/**
 * The callbacks of HIS019WRF_V3StyleFragment for its presenter: those of DeviceStyleView.
 */
interface HIS019WRF_V3StyleView : DeviceStyleView
