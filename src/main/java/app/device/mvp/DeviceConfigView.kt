package app.device.mvp

import app.base.BaseView
import com.lorrotor.homgar.smartConfig.bean.FoundDevice

/**
 * The screen that adds a Wi-Fi device through the device's own access point.
 */
interface DeviceConfigView : BaseView {
    /** The device answered the pairing request. */
    fun onDeviceFound(foundDevice: FoundDevice)

    /** The device is bound to the home. */
    fun onDeviceAdded(MID: String, iotId: String?)

    fun openDevicePage(mid: String?)

    fun runMainTask()
}
