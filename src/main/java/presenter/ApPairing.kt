package presenter

import android.os.Handler
import android.os.Looper
import app.data.store.LocalDataStore
import app.text.Logger
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Pairing a Wi-Fi device through its own access point: the phone, joined to the device's network,
 * sends the home network's settings to the device (UDP, port setting `homgar.udp.port`, the device
 * link's port) every RESEND_MS until the device answers or TIMEOUT_MS pass. The answer is
 * [0x99, flag length, flag…, id length, id…, token length, token…]: the flag's first byte is the
 * result, the id the device's iotId. onFound or onTimeout run on the main thread.
 */
internal class ApPairing(
    private val onFound: (FoundDevice) -> Unit,
    private val onTimeout: () -> Unit
) {
    private val tag = "ApPairing"
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var stopped = true
    private var socket: DatagramSocket? = null
    private var thread: Thread? = null

    fun start(deviceIp: String, bssid: String, ssid: String, password: String) {
        stop()
        stopped = false
        val request = JSONObject()
            .put("ssid", ssid)
            .put("bssid", bssid)
            .put("password", password)
            .toString().toByteArray(Charsets.UTF_8)
        thread = Thread { exchange(deviceIp, request) }.also { it.start() }
    }

    fun stop() {
        stopped = true
        socket?.close()
        socket = null
        thread?.interrupt()
        thread = null
    }

    private fun exchange(deviceIp: String, request: ByteArray) {
        val port = System.getProperty("homgar.udp.port", DEFAULT_PORT.toString())!!.toInt()
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        try {
            DatagramSocket().use { udp ->
                socket = udp
                udp.soTimeout = RESEND_MS.toInt()
                val target = InetAddress.getByName(deviceIp)
                val buffer = ByteArray(512)
                while (!stopped && System.currentTimeMillis() < deadline) {
                    udp.send(DatagramPacket(request, request.size, target, port))
                    val answer = DatagramPacket(buffer, buffer.size)
                    try {
                        udp.receive(answer)
                    } catch (e: SocketTimeoutException) {
                        continue
                    }
                    val found = parse(answer.data.copyOf(answer.length)) ?: continue
                    stopped = true
                    mainHandler.post { onFound(found) }
                    return
                }
            }
        } catch (e: IOException) {
            // A closed socket (stop) ends the exchange quietly.
            if (!stopped) Logger.logError(tag, "pairing failed: $e")
        }
        if (!stopped && !Thread.currentThread().isInterrupted) {
            stopped = true
            mainHandler.post { onTimeout() }
        }
    }

    companion object {
        private const val DEFAULT_PORT = 18566
        private const val RESEND_MS = 2000L
        private const val TIMEOUT_MS = 120000L
        private const val HEADER = 0x99.toByte()

        /** The device's answer, or null when the bytes are not one. */
        fun parse(data: ByteArray): FoundDevice? {
            if (data.size < 3 || data[0] != HEADER || data[1] <= 0) return null
            var offset = 2 + data[1]
            if (offset >= data.size) return null
            val result = data[2].toInt()
            val idLength = data[offset].toInt()
            if (idLength <= 0 || offset + 1 + idLength > data.size) return null
            val iotId = String(data, offset + 1, idLength, Charsets.UTF_8)
            offset += 1 + idLength
            var token = ""
            if (offset < data.size) {
                val tokenLength = data[offset].toInt()
                if (tokenLength > 0 && offset + 1 + tokenLength <= data.size) {
                    token = String(data, offset + 1, tokenLength, Charsets.UTF_8)
                }
            }
            return FoundDevice(result = result, iotId = iotId, token = token, name = iotId)
        }
    }
}

/** Asks the server to bind a paired device to home hid under name (empty keeps its own name). */
internal fun HomgarClient.bindFoundDevice(hid: String, found: FoundDevice, name: String): Observable<Optional<AddMainDeviceResponse>> {
    val json = JSONObject()
    json.put("hid", hid)
    json.put("iotId", found.iotId)
    json.put("token", found.token)
    json.put("name", name)
    json.put("model", found.model)
    return addDevice(json.toJsonBody()).configuration()
}

/** A bound device joins the cached home (new version) and the status subscription; the home redraws. */
internal fun applyAddedDevice(response: AddMainDeviceResponse) {
    Business.updateMainDevice(response.device)
    Business.setSubInfo()
    LocalDataStore.saveDevice(response.device)
    Business.updateCurrentHomeParamVer(response.homeVersion)
    val msg = EventMsg()
    msg.mode = EventMsg.Multi_MODE
    msg.action = Action.UPDATE_HOME_FRAGMENT
    EventBus.getDefault().post(msg)
}
