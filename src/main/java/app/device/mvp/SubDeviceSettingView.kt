package app.device.mvp

import app.base.BaseView

/**
 * The callbacks of HTV113FRF_V4PlanSettingsFragment for its presenter.
 */
interface SubDeviceSettingView : BaseView {
    fun onSetSubDeviceSuccess()
}
