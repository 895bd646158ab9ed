package tasks

import app.activity.ReactViewUtils
import com.lorrotor.homgar.bean.MainDevice
import com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice.AddGatewayFragment

/**
 * A new gateway was bound (off the UI thread): half a second later the user names it, its stored
 * name filled in.
 */
class SmartConfigCheckTask(
    private val mainDevice: MainDevice?,
    private val fragment: AddGatewayFragment,
    private val mid: String,
    private val iotId: String
) : Runnable {
    override fun run() {
        try {
            Thread.sleep(500L)
        } catch (e: InterruptedException) {
            return
        }
        ReactViewUtils.getHomGarActivity(fragment)?.runOnUiThread {
            fragment.showEditNameDialog(mid, iotId, mainDevice?.name ?: "")
        }
    }
}
