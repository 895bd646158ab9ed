package app.device.mvp

import com.lorrotor.homgar.smartConfig.bean.FoundDevice

/**
 * The screen that adds a Wi-Fi device through the device's own access point (its naming dialog's
 * rename binds to it as a DeviceView).
 */
interface DeviceConfigView : DeviceView {
    /** The device answered the pairing request. */
    fun onDeviceFound(foundDevice: FoundDevice)

    /** The device is bound to the home. */
    fun onDeviceAdded(MID: String, iotId: String?)

    fun openDevicePage(mid: String?)

    /** The new device mid was stored under name: its page opens. */
    fun onDeviceSaved(mid: String, name: String) = openDevicePage(mid)

    fun runMainTask()
    /** Binding the device mid failed; the error text follows through showError. */
    fun onConfigFailed(mid: String) {}
}
