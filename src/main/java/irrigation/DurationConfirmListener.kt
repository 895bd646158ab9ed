package irrigation

import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4PortFragment

/**
 * The duration picked in HTV113FRF_V4PortFragment's picker starts continuous watering (mode 1) on
 * the screen's port for that many seconds.
 */
class DurationConfirmListener(private val fragment: HTV113FRF_V4PortFragment) : (Int) -> Unit {
    override fun invoke(duration: Int) {
        fragment.presenter.sendDeviceMode(
            fragment.addr, fragment.port, 1, duration, fragment.mid, fragment.subDevice?.sid ?: ""
        )
    }
}
