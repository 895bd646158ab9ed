package listener

import com.lorrotor.homgar.ui.fragment.device.HTV107B.BleTiControllerPortFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Confirm in BleTiControllerPortFragment's "is watering" hint while continuous watering runs: the port is
 * set back to mode 0 with no time, which stops it.
 */
class WateringClickListener(private val fragment: BleTiControllerPortFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        BleTiControllerPortFragment.startIrrigation(
            fragment, fragment.mid, fragment.subDevice?.sid ?: "", fragment.addr, fragment.port, 0, 0
        )
    }
}
