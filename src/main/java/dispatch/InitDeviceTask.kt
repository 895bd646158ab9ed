package dispatch

import ble.BleDatumCode
import ble.BleManager
import com.lorrotor.homgar.bean.BleDevice

/**
 * Run on its own thread once a device's services are discovered: sends the access-point datum
 * (BleDatumCode.payload) to the device. A write the controller could not make leaves the bytes in
 * device.failData; such a try is repeated, at most attempts times in all, and after the last one
 * the bytes stay in failData for the resend once the device's descriptor is written.
 */
class InitDeviceTask(val manager: BleManager, val datumCode: BleDatumCode, val device: BleDevice, val attempts: Int) : Runnable {

    override fun run() {
        for (i in 0 until attempts) {
            manager.sendBytes(datumCode.payload, device)
            if (device.failData?.contentEquals(datumCode.payload) != true) return
            if (i < attempts - 1) device.failData = null
        }
    }
}
