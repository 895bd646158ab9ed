package irrigation

import com.lorrotor.homgar.ui.fragment.device.HTV113FRF_V4.HTV113FRF_V4PortFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Confirm in HTV113FRF_V4PortFragment's "is watering" hint while misting runs: the port is
 * set back to mode 0, which stops it.
 */
class MistStopListener(private val fragment: HTV113FRF_V4PortFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        fragment.presenter.sendDeviceMode(
            fragment.addr, fragment.port, 0, 0, fragment.mid, fragment.subDevice?.sid ?: ""
        )
    }
}
