package contract

import app.base.BaseView

/**
 * The callbacks of HWS388WRFInfoFragment for its presenter.
 */
interface DeviceInfoView : BaseView {
    fun updateTimeOffset()

    fun onUpgradeStatus(status: Int?, progress: Int?)

    fun showNewFirmwareDialog(ver: String)
}
