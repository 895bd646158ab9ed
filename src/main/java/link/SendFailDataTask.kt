package link

import ble.BleManager
import com.lorrotor.homgar.bean.BleDevice

/**
 * Run on its own thread once a device's descriptor is written: sends again the bytes whose earlier
 * write failed. A failing write leaves the bytes in device.failData again; it is repeated, at most
 * attempts times in all.
 */
class SendFailDataTask(val manager: BleManager, val data: ByteArray, val device: BleDevice, val attempts: Int) : Runnable {

    override fun run() {
        for (i in 0 until attempts) {
            manager.sendBytes(data, device)
            if (device.failData?.contentEquals(data) != true) return
            if (i < attempts - 1) device.failData = null
        }
    }
}
