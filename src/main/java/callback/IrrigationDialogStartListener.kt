package callback

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BleControllerPortFragment

/**
 * The duration confirmed in BleControllerPortFragment's irrigation dialog starts [action]
 * (1 continuous watering, 2 mist) for that many seconds on the port the screen shows (its "MID",
 * "addr" and "port" arguments).
 */
class IrrigationDialogStartListener(
    private val fragment: BleControllerPortFragment,
    private val action: Int
) : (Int) -> Unit {
    override fun invoke(duration: Int) {
        val args = fragment.requireArguments()
        val mid = args.getString("MID", "")
        val addr = args.getInt("addr")
        val sid = Business.getSubDevice(mid, addr)?.sid ?: ""
        fragment.startIrrigationTask(mid, sid, addr, action, args.getInt("port"), duration)
    }
}
