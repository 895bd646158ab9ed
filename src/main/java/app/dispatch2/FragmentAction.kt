package app.dispatch2

import com.lorrotor.homgar.ui.fragment.device.DeviceEventFragment

/**
 * Runs once DeviceEventFragment's transition has finished after the screen was pointed at another
 * device ([kind] 21): the event list is loaded again from the start, as when the screen opens.
 * [handler] is the effect handler that asked for it.
 */
class FragmentAction(
    private val fragment: DeviceEventFragment,
    private val kind: Int,
    private val handler: Any?
) : Runnable {
    override fun run() {
        fragment.presenter.loadEventList(
            fragment.eventCode,
            fragment.mainDeviceId,
            fragment.subDeviceAddr,
            fragment.devicePort,
            null
        )
    }
}
