package runnables

import app.activity.ReactViewUtils
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice.AddGatewayFragment

/**
 * A gateway the home already holds answered the search (kind 8, off the UI thread): after 1.5 s,
 * unless another bind already runs, it is bound again under its stored name.
 */
class DeviceFoundTask(
    private val fragment: AddGatewayFragment,
    private val kind: Int,
    private val device: FoundDevice
) : Runnable {
    override fun run() {
        if (kind != 8) return
        try {
            Thread.sleep(1500L)
        } catch (e: InterruptedException) {
            return
        }
        if (!fragment.isAttachedToActivity) return
        ReactViewUtils.getHomGarActivity(fragment)?.runOnUiThread {
            val mainDevice = Business.getMainDeviceByIotId(device.iotId) ?: return@runOnUiThread
            val home = Business.mHome ?: return@runOnUiThread
            synchronized(fragment.selectedIotId) {
                if (fragment.selectedIotId == "") {
                    fragment.selectedDevice = device
                    fragment.selectedIotId = device.iotId
                    fragment.presenter.sendBindRequest(home.hid, device.model.ifEmpty { device.name }, device.iotId, mainDevice.name ?: device.name)
                }
            }
        }
    }
}
