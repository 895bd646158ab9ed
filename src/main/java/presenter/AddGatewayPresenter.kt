package presenter

import android.os.Handler
import android.os.Looper
import app.base.BasePresenter
import app.text.Logger
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.HomgarClient
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.AddMainDeviceResponse
import com.lorrotor.homgar.api.http.response.ParamVerResponse
import com.lorrotor.homgar.api.http.response.base.Optional
import com.lorrotor.homgar.api.udp.UdpUtils
import com.lorrotor.homgar.smartConfig.bean.FoundDevice
import contract.AddGatewayView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * Adds a Wi-Fi gateway by smart config: the phone, on the home network, broadcasts the network's
 * settings (UDP to the broadcast address, port setting `homgar.udp.port`) together with the
 * address and port it listens on; gateways that joined announce themselves to that port. Each
 * announcement is either the device link's answer frame (0x99 …, see [ApPairing.parse]) or a JSON
 * object {iotId, name, model, mid, productKey, bleMac, wifiMac, ble}. The first port tried is the
 * setting `homgar.smartconfig.port` (default 18266); a busy port moves on to the next one.
 *
 * A gateway the user picks is bound to the home (/app/device/main/add); the screen then names it
 * and carries on with the add flow.
 */
class AddGatewayPresenter : BasePresenter<AddGatewayView>() {
    val client: HomgarClient = ServiceGenerator.createHomgarService(Business.mToken)

    private val mainHandler = Handler(Looper.getMainLooper())
    val lock = Any()

    @Volatile
    var stopped = true
    var udpPort = System.getProperty("homgar.smartconfig.port", DEFAULT_LISTEN_PORT.toString())!!.toInt()

    private var listenSocket: DatagramSocket? = null
    private var listenThread: Thread? = null
    private var sendThread: Thread? = null

    /** Announced devices by iotId, so a device that announces again is reported once. */
    private val found = LinkedHashMap<String, FoundDevice>()

    /** Starts listening for announcements, then broadcasts the network's settings until stopped. */
    fun startSmartConfig(localIp: String, bssid: String, ssid: String, password: String) {
        stopSearch()
        stopped = false
        val socket = bindListenSocket() ?: return
        listenThread = Thread { listen(socket) }.also { it.start() }
        val request = JSONObject()
            .put("ssid", ssid)
            .put("bssid", bssid)
            .put("password", password)
            .put("ip", localIp)
            .put("port", socket.localPort)
            .toString()
        sendThread = Thread { broadcast(request) }.also { it.start() }
    }

    private fun bindListenSocket(): DatagramSocket? {
        synchronized(lock) {
            var attempts = 0
            while (attempts < MAX_PORT_ATTEMPTS) {
                try {
                    val socket = DatagramSocket(udpPort)
                    socket.soTimeout = RECEIVE_TIMEOUT_MS
                    listenSocket = socket
                    return socket
                } catch (e: BindException) {
                    udpPort++
                    attempts++
                } catch (e: SocketException) {
                    Logger.logError(tag, "cannot listen on $udpPort: $e")
                    return null
                }
            }
        }
        Logger.logError(tag, "no free port from ${udpPort - MAX_PORT_ATTEMPTS} to $udpPort")
        return null
    }

    private fun broadcast(request: String) {
        val deadline = System.currentTimeMillis() + SEARCH_MS
        while (!stopped && System.currentTimeMillis() < deadline) {
            UdpUtils.sendUdpMessageDirect(request)
            try {
                Thread.sleep(BROADCAST_INTERVAL_MS)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    private fun listen(socket: DatagramSocket) {
        val buffer = ByteArray(1024)
        while (!stopped) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: IOException) {
                if (!stopped) Logger.logError(tag, "listen failed: $e")
                break
            }
            val device = parseAnnouncement(packet.data.copyOf(packet.length)) ?: continue
            val isNew = synchronized(found) {
                if (found.containsKey(device.iotId)) false else {
                    found[device.iotId] = device
                    true
                }
            }
            if (isNew) mainHandler.post { if (!stopped) view?.onDeviceFound(device) }
        }
        socket.close()
    }

    /** Stops broadcasting and listening. */
    fun stopSearch() {
        stopped = true
        synchronized(lock) {
            listenSocket?.close()
            listenSocket = null
        }
        sendThread?.interrupt()
        sendThread = null
        listenThread = null
    }

    /** Forgets the devices announced so far, for a new search. */
    fun resetState() {
        synchronized(found) { found.clear() }
    }

    /** Binds gateway iotId (model, shown as name) to home hid. */
    fun sendBindRequest(hid: String, model: String, iotId: String, name: String) {
        val device = synchronized(found) { found[iotId] } ?: FoundDevice(iotId = iotId, name = name)
        if (device.model.isEmpty()) device.model = model
        view?.showLoading()
        client.bindFoundDevice(hid, device, name)
            .`as`(view!!.bindAutoDispose<Optional<AddMainDeviceResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                val response = optional.get()
                if (response == null) {
                    view?.dismissDialogsFor(iotId)
                    return@subscribe
                }
                applyAddedDevice(response)
                view?.onSmartConfigSuccess(response.device.mid, iotId)
            }, { throwable ->
                showRequestError(throwable)
                view?.dismissDialogsFor(iotId)
            })
    }

    /** Records, on the add-device session channel, a Wi-Fi gateway that announced itself. */
    fun sendDeviceInfo(mid: String, productKey: String) {
        UdpUtils.sendUdpMessage(JSONObject().put("type", "found").put("mid", mid).put("productKey", productKey).toString())
    }

    /** Records a BLE gateway that announced itself; exists is 1 when the home already holds it. */
    fun sendDeviceResult(exists: Int, bleMac: String) {
        UdpUtils.sendUdpMessage(JSONObject().put("type", "foundBle").put("exists", exists).put("bleMac", bleMac).toString())
    }

    /**
     * Records how the search ended: the gateway added to home hid (null when none was) and the
     * other gateways that announced themselves but were left.
     */
    fun reportFoundDevices(selected: FoundDevice?, hid: String, others: List<FoundDevice>) {
        val left = JSONArray()
        others.forEach { left.put(JSONObject().put("iotId", it.iotId).put("model", it.model).put("name", it.name)) }
        UdpUtils.sendUdpMessage(
            JSONObject()
                .put("type", "searchEnd")
                .put("hid", hid)
                .put("added", selected?.iotId ?: "")
                .put("left", left)
                .toString()
        )
    }

    /** Renames the new gateway mid (its module moduleIotId), then carries on with the add flow. */
    fun saveDeviceName(mid: String, moduleIotId: String, name: String) {
        view?.showLoading()
        val body = JSONObject().put("mid", mid).put("name", name).toJsonBody()
        client.setDevice(body).configuration()
            .`as`(view!!.bindAutoDispose<Optional<ParamVerResponse>>())
            .subscribe({ optional ->
                view?.hideLoading()
                Business.getMainDevice(mid)?.let { it.name = name }
                optional.get()?.let { Business.updateCurrentHomeParamVer(it.homeVersion) }
                view?.startAddDevice(mid, moduleIotId)
            }, { throwable ->
                showRequestError(throwable)
                view?.startAddDevice(mid, moduleIotId)
            })
    }

    companion object {
        private const val DEFAULT_LISTEN_PORT = 18266
        private const val MAX_PORT_ATTEMPTS = 20
        private const val RECEIVE_TIMEOUT_MS = 1000
        private const val BROADCAST_INTERVAL_MS = 1000L
        private const val SEARCH_MS = 120000L

        /** A gateway's announcement, or null when the bytes are none. */
        fun parseAnnouncement(data: ByteArray): FoundDevice? {
            ApPairing.parse(data)?.let { return it }
            if (data.isEmpty() || data[0] != '{'.code.toByte()) return null
            return try {
                val json = JSONObject(String(data, Charsets.UTF_8))
                val iotId = json.optString("iotId")
                if (iotId.isEmpty()) return null
                FoundDevice(
                    iotId = iotId,
                    token = json.optString("token"),
                    name = json.optString("name", iotId),
                    model = json.optString("model"),
                    mid = json.optString("mid"),
                    productKey = json.optString("productKey"),
                    bleMac = json.optString("bleMac"),
                    wifiMac = json.optString("wifiMac"),
                    isBle = json.optBoolean("ble", false)
                )
            } catch (e: JSONException) {
                null
            }
        }
    }
}
