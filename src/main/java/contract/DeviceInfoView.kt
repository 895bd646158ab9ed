package contract

import app.device.mvp.SoftUpdateProgressView
import app.device.mvp.SoftUpdateView

/**
 * The callbacks of HWS388WRFInfoFragment for its presenter (SoftUpdatePresenter, whose handlers
 * report through SoftUpdateView and SoftUpdateProgressView; their calls land on this screen's
 * methods below).
 */
interface DeviceInfoView : SoftUpdateView, SoftUpdateProgressView {
    fun updateTimeOffset()

    fun onUpgradeStatus(status: Int?, progress: Int?)

    fun showNewFirmwareDialog(ver: String)

    /** The signal request went through: the time of the last request is taken. */
    override fun onSuccess() = updateTimeOffset()

    /** A newer firmware exists: the screen offers it. */
    override fun showUpdateDialog(versionName: String?, fileUrl: String?) = showNewFirmwareDialog(versionName ?: "")

    override fun showSoftUpdate(versionName: String?, fileUrl: String?) = showNewFirmwareDialog(versionName ?: "")

    override fun showUpdateProgress(result: Int?, progress: Int?) = onUpgradeStatus(result, progress)
}
