package runnables

import android.os.Bundle
import app.activity.ReactViewUtils
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.ui.fragment.addDevice.addMianDevice.AddGatewayFragment
import navigation.DeviceNavigator

/**
 * The gateway mid is bound and named (kind 8, off the UI thread): after half a second its device
 * page opens and the add-device screens close.
 */
class SmartConfigTask(
    private val mid: String,
    private val kind: Int,
    private val fragment: AddGatewayFragment
) : Runnable {
    override fun run() {
        if (kind != 8) return
        try {
            Thread.sleep(500L)
        } catch (e: InterruptedException) {
            return
        }
        val activity = ReactViewUtils.getHomGarActivity(fragment) ?: return
        activity.runOnUiThread {
            val mainDevice = Business.getMainDevice(mid)
            if (mainDevice != null) {
                DeviceNavigator.openMainDevice(activity, mid, mainDevice.modelCode, Bundle().apply { putString("MID", mid) })
            }
            HomgarApp.instance.finishAddDeviceActivities()
        }
    }
}
