package callback

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerPortFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog

/**
 * Confirm in BleControllerPortFragment's "is watering" hint while continuous watering or misting runs: the port the
 * screen shows (its "MID", "addr" and "port" arguments) is set back to mode 0 with no time, which
 * stops it.
 */
class IrrigationWateringConfirmListener(private val fragment: BleControllerPortFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        val args = fragment.requireArguments()
        val mid = args.getString("MID", "")
        val addr = args.getInt("addr")
        val sid = Business.getSubDevice(mid, addr)?.sid ?: ""
        fragment.startIrrigationTask(mid, sid, addr, 0, args.getInt("port"), 0)
    }
}
