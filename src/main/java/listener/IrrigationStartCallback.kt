package listener

import com.lorrotor.homgar.ui.fragment.device.HTV107B.BleTiControllerPortFragment

/**
 * The duration confirmed in BleTiControllerPortFragment's irrigation dialog starts [actionType]
 * (1 continuous watering, 2 mist) on the screen's port for that many seconds.
 */
class IrrigationStartCallback(
    private val fragment: BleTiControllerPortFragment,
    private val actionType: Int
) : (Int) -> Unit {
    override fun invoke(duration: Int) {
        BleTiControllerPortFragment.startIrrigation(
            fragment, fragment.mid, fragment.subDevice?.sid ?: "", fragment.addr, fragment.port, duration, actionType
        )
    }
}
